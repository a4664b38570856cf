/*
 * Renders an HTML fragment that lists what differs between two snapshots of an issue, supplied as
 * the template parameters "previous" and "next". A third parameter, "current", is the issue whose
 * custom fields and link direction are consulted. A before-render handler caches the legacy field
 * changes and both summaries in fields. renderTemplate then writes blocks for project, visibility
 * group, resolved date, summary and description, one block per removed and per added link, and
 * hands each visibly changed custom or legacy field to a "FieldChange" child template.
 * doBuildComponentTree walks the same two field-change sequences to attach those children without
 * writing markup, and both read the cached legacyFieldChanges.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.DiffUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "CommentChange". Its output is a flat run of "change-item" divs, each
 * holding a "change-title" and a "change-block", that is written straight into the shared
 * TBuilderContext.
 */
public class CommentChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Legacy field changes between the "previous" and "next" snapshots, keyed by string. They are
   * assigned only in the before-render handler. Each MergedFieldChange receives this map, and its
   * values are also rendered on their own when visible.
   */
  private Map<String, LegacyFieldChange> legacyFieldChanges;
  /**
   * Summary of the "next" snapshot, cached by the before-render handler. The handler passes null
   * as the default, so this is null when that snapshot has no summary.
   */
  private String nextSummary;
  /**
   * Summary of the "previous" snapshot, cached the same way as nextSummary and compared against it
   * in renderTemplate.
   */
  private String prevSummary;

  /**
   * Each constructor links the component either to a parent template component or to an action
   * controller and passes null for the other one. The variants that take no template name use
   * "CommentChange".
   */
  public CommentChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone variant with no parent and no action controller, under the default template name
   * "CommentChange". The caller supplies the parameter map.
   */
  public CommentChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentChange", templateParameters);
  }

  public CommentChange_HtmlTemplateComponent() {
    super(null, null, "CommentChange");
  }

  /**
   * Installs the handler that fills the three cached fields. The rest of the component reads those
   * fields instead of recomputing them.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Recomputed on every invocation, so a reused component never keeps the legacy changes of
        // an earlier pair of snapshots. The pair is passed as previous first, then next.
        CommentChange_HtmlTemplateComponent.this.legacyFieldChanges = IssueChangeUtil.getLegacyFieldChanges(((Entity) CommentChange_HtmlTemplateComponent.this.getTemplateParameters().get("previous")), ((Entity) CommentChange_HtmlTemplateComponent.this.getTemplateParameters().get("next")));
        // The last argument is the value returned when the property is missing, so both cached
        // summaries may end up null.
        CommentChange_HtmlTemplateComponent.this.nextSummary = PrimitiveAssociationSemantics.get(((Entity) CommentChange_HtmlTemplateComponent.this.getTemplateParameters().get("next")), "summary", String.class, null);
        CommentChange_HtmlTemplateComponent.this.prevSummary = PrimitiveAssociationSemantics.get(((Entity) CommentChange_HtmlTemplateComponent.this.getTemplateParameters().get("previous")), "summary", String.class, null);
      }
    };
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes each section only when the two snapshots differ in it. The fixed order is project,
   * group, resolved date, summary, description, removed links, added links, custom fields, then
   * legacy fields. Every section balances its increaseIndent calls with decreaseIndent calls so
   * later output keeps its indentation.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The project block appears only when EntityOperations.equals reports that the two snapshots
    // point at different project entities.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "project"), AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "project")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Project</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"old\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Old side shows the previous project's name, or "<undefined>" when the property read yields
      // nothing. The value goes through HtmlStringUtil.html like every other value taken from an
      // entity.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "project"), "name", String.class, "<undefined>")));
      builderContext.append(", ");
      // Each side pairs a project name with the issue id read from that same snapshot, so the old
      // and new ids shown can differ.
      builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "Issue").getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"single-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // New side, built the same way from the "next" snapshot and placed in a "single-value" span.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "project"), "name", String.class, "<undefined>")));
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue").getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Visibility block, shown only when the permittedGroup association differs between the
    // snapshots.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "permittedGroup"), AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "permittedGroup")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Visible to Group</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"old\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // When a snapshot has no group name to read, "All Users" is shown in its place.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"single-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Both resolved values are Long timestamps that may be null. DateTimeOperations.compare tests
    // them for inequality with CompareType.NE at millisecond-of-second granularity, so the block
    // appears whenever they differ.
    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null), CompareType.NE, (Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "resolved", null), DateTimeFieldType.millisOfSecond())) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Resolved Date</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The old span is written only if the previous snapshot had a resolved date. When an issue
      // goes from unresolved to resolved, just the new value is shown.
      if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"old\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The timestamp is converted to the time zone of the current resident user, then printed
        // with the "optimalPrecise" formatter.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null), DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"");
      // The new-value span gets class "single-value" only when an old span was written before it.
      // Otherwise the class attribute is left empty. Example: previous resolved is null and next
      // is set, giving class="" and the formatted date.
      if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null))) {
        builderContext.append("single-value");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The new value is formatted the same way as the old one. When next has no resolved date, as
      // when an issue is reopened, the text "None" is written instead.
      if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "resolved", null))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "resolved", null), DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("None");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Compares the summaries cached by the before-render handler, not fresh reads. Two null
    // summaries count as equal.
    if (CommentChange_HtmlTemplateComponent.notEqualSummary(prevSummary, nextSummary)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Summary</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Long summaries skip the diff and show only the next issue's title, shortened through
      // getTitle(110, ...). Example: lengths 60 and 55 give 115, which is over 110, so only the
      // title is shown. Lengths 50 and 50 give 100, so the inline diff is shown.
      if (nextSummary.length() + prevSummary.length() > 110) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue").getTitle(110, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div>");
        // DiffUtil.toHtmlDiff receives the old and new text, the class names "diff-ins",
        // "diff-del" and "diff-eq", and three strings built from content builders. Its result is
        // appended inside a plain div.
        builderContext.append(DiffUtil.toHtmlDiff(prevSummary, nextSummary, "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // This closure and the next two write nothing, so each ContentBuilder.toString call
          // renders an empty body.
          public void invoke(TBuilderContext builderContext) {

          }
        }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

          }
        }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

          }
        }, false)));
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
    // Descriptions are read as blob strings from both snapshots and compared with
    // notEqualDescription. Only the word "changed" is shown, never the text itself.
    if (CommentChange_HtmlTemplateComponent.notEqualDescription(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "description"), PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "description"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Description</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">changed</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Removed links come from getAccessibleNonDraftLinksExcepting, called on "previous" with
    // "current" and with next's issueLinks2 passed as the links to except. Each link yields one
    // change-item block.
    for (Entity removed : DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "Issue").getAccessibleNonDraftLinksExcepting(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), (new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "issueLinks2"))), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // isOutward judges direction from the "current" issue. Outward links show the link type's
      // outward name and point at the target. Inward links show the inward name and point at the
      // source. The same test is repeated below to pick the linked issue.
      if (DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue").isOutward(removed, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueLinkTypeImpl>getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType").getOutwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueLinkTypeImpl>getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType").getInwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Removed links are wrapped in a div with class "old". Added links further down are not.
      builderContext.append("<div class=\"old\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue").isOutward(removed, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        // The anchor gets class "resolved" when IssueStateService reports the linked issue as
        // resolved. Otherwise the class attribute stays empty.
        if ((IssueStateService.isResolved(AssociationSemantics.getToOne(removed, "target")))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The href is the "Issue" template URI with an "issueId" query parameter taken from the
        // linked issue's id. The value is converted by the "typeConvertManager" bean looked up
        // through ServiceLocator.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", (new QueryParameter("issueId", DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue").getId(AssociationSemantics.getToOne(removed, "target")), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))))));
        builderContext.append("\">");
        // The link text is the linked issue's title, shortened through getTitle with a limit of
        // 100.
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue").getTitle(100, AssociationSemantics.getToOne(removed, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        // Inward branch: the same markup as above, with the link's source issue in place of its
        // target.
        if ((IssueStateService.isResolved(AssociationSemantics.getToOne(removed, "source")))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", (new QueryParameter("issueId", DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue").getId(AssociationSemantics.getToOne(removed, "source")), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue").getTitle(100, AssociationSemantics.getToOne(removed, "source"))));
        builderContext.append("</a>");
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Added links mirror the removed-link loop with the snapshots swapped. The call runs on "next"
    // and excepts previous's issueLinks2, still judged against "current".
    for (Entity added : DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue").getAccessibleNonDraftLinksExcepting(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), (new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "issueLinks2"))), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue").isOutward(added, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueLinkTypeImpl>getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType").getOutwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueLinkTypeImpl>getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType").getInwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Unlike removed links, the anchor sits directly in the change-block with no "old" wrapper.
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue").isOutward(added, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        if ((IssueStateService.isResolved(AssociationSemantics.getToOne(added, "target")))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", (new QueryParameter("issueId", DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue").getId(AssociationSemantics.getToOne(added, "target")), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue").getTitle(100, AssociationSemantics.getToOne(added, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        if ((IssueStateService.isResolved(AssociationSemantics.getToOne(added, "source")))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", (new QueryParameter("issueId", DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue").getId(AssociationSemantics.getToOne(added, "source")), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue").getTitle(100, AssociationSemantics.getToOne(added, "source"))));
        builderContext.append("</a>");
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
    // Each accessible custom field of "current" becomes a MergedFieldChange. That object combines
    // a CustomFieldChange, built from both snapshots and the field's prototype, with the cached
    // legacy map. Only changes whose hasVisibleChanges is true are rendered.
    for (MergedFieldChange change : Sequence.fromIterable(DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue").getAccessibleCustomFields(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
      public MergedFieldChange select(Entity customField) {
        // The field's "prototype" association is what CustomFieldChange receives, not the custom
        // field entity itself.
        return new MergedFieldChange(new CustomFieldChange(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), AssociationSemantics.getToOne(customField, "prototype")), legacyFieldChanges);
      }
    }).where(new IWhereFilter<MergedFieldChange>() {
      public boolean accept(MergedFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      builderContext.appendIndent();
      // The child gets a fresh parameter map whose only entry is "change".
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "FieldChange";
        // A "FieldChange" child left from an earlier build is reused, with its parameters
        // replaced. A new component is created only when none is found.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is built standalone and is never registered with
        // a parent.
        childTemplateComponent = new FieldChange_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The reference name and the registration under the parent link the child into this
      // component's child list, keyed by its template name.
      childTemplateComponent.setRefName("FieldChange");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child into the same builder context, so its markup lands right after this
      // component's earlier sections.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // Legacy changes are rendered after all custom-field changes, in the order the map yields its
    // values. Only entries with visible changes are passed on.
    for (LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
      public boolean accept(LegacyFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new FieldChange_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("FieldChange");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Same child lookup, reuse and rendering steps as the custom-field loop, now applied to a
      // LegacyFieldChange.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child component tree without writing markup. It uses the same two sources and the
   * same hasVisibleChanges filters as the last two loops of renderTemplate. Both loops read
   * legacyFieldChanges, which only the before-render handler assigns.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    for (MergedFieldChange change : Sequence.fromIterable(DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue").getAccessibleCustomFields(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
      public MergedFieldChange select(Entity customField) {
        return new MergedFieldChange(new CustomFieldChange(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), AssociationSemantics.getToOne(customField, "prototype")), legacyFieldChanges);
      }
    }).where(new IWhereFilter<MergedFieldChange>() {
      public boolean accept(MergedFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Unlike the render path, this path always registers the child with the current component
        // and never sets a reference name.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is created from the parameter map alone and stays
        // detached.
        childTemplateComponent = new FieldChange_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the child can build its own subtree in the same context.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Second pass over the cached legacy map's values, filtered the same way as during rendering.
    for (LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
      public boolean accept(LegacyFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FieldChange_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Inequality that tolerates null. When first is null, the result is true unless second is also
   * null. Examples: ("a", null) gives true, (null, null) gives false, and ("a", "a") gives false
   * through equals.
   */
  private static boolean notEqualSummary(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  /**
   * Same logic as notEqualSummary, applied to the description blob strings. A description added or
   * removed counts as a change, and two missing ones do not.
   */
  private static boolean notEqualDescription(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

}
