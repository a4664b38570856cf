/*
 * Renders one HTML table showing how an issue changed between two snapshots, passed in as the
 * "previous" and "next" template parameters. "current" is the issue whose links and custom fields
 * are inspected, and "to" is used when building linked-issue URLs. onEnter works out the removed
 * and added attachments, reads both description blobs once and resets the one-element seqRendered
 * flag; renderTemplate reads those fields. renderTemplate emits rows in a fixed order: project,
 * visibility group, summary, description, removed then added attachments, removed then added
 * links, and changed custom fields. Each row or row sequence passes through an IssueChangeUtil
 * check that also receives the "hasChanges" boolean array from the parameters, and shouldRender
 * flips seqRendered so the attachment header text is written once per render.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.DiffUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose own state is only the five fields filled by onEnter; everything else it
 * renders is read from the inherited template parameter map, cast to Entity or boolean[] at each
 * use.
 */
public class IssueChange_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Attachments present in the previous snapshot but absent from the next one, after both lists
   * pass through applyPermissions; null until onEnter has run.
   */
  private Iterable<Entity> removedAttachments;
  /**
   * Mirror of removedAttachments: attachments present in the next snapshot but absent from the
   * previous one, filtered the same way.
   */
  private Iterable<Entity> addedAttachments;
  /**
   * One-element array used as a mutable flag, so one object can be handed to
   * IssueChangeUtil.checkAttachmentSequence and also read and set by shouldRender; false means no
   * attachment row has printed the header text yet.
   */
  private boolean[] seqRendered;
  /**
   * Description blobs read once in onEnter, so the inequality test and the diff in renderTemplate
   * use the same two strings without reading each blob twice.
   */
  private String previousDesc;
  private String nextDesc;

  /**
   * Child-component form with no action controller: the parent, template name and parameter map
   * are supplied by the caller.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child-component form without a parameter map; the rest matches the constructor above.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller, with no parent component.
   */
  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form: the controller, parent, template name and parameters are all given explicitly.
   */
  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form that uses the fixed template name "IssueChange" with the given parameters.
   */
  public IssueChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChange", templateParameters);
  }

  /**
   * Standalone form with the fixed template name "IssueChange" and no parameter map.
   */
  public IssueChange_HtmlTemplateComponent() {
    super(null, null, "IssueChange");
  }

  @Override
  protected void createExecutor() {
    // Joins the caller's transaction instead of opening its own; shouldRender asks this executor
    // for its session to decide whether it must open one itself.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Both snapshots are resolved to IssueImpl through DnqUtils, and their attachment lists go
    // through applyPermissions before the comparison, so only attachments that pass that filter
    // can appear as added or removed.
    Iterable<Entity> previousAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("previous"), "Issue")).getAttachments((Entity) this.getTemplateParameters().get("previous")));
    Iterable<Entity> nextAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("next"), "Issue")).getAttachments((Entity) this.getTemplateParameters().get("next")));
    // exclude(a, b) keeps the elements of a that are not in b. For example, previous {A, B} and
    // next {B, C} give removed {A} and added {C}; B appears in both and produces no row.
    this.removedAttachments = QueryOperations.exclude(previousAttachments, nextAttachments);
    this.addedAttachments = QueryOperations.exclude(nextAttachments, previousAttachments);
    // A fresh array on every entry, so the header test in shouldRender starts over each time this
    // component is entered.
    this.seqRendered = new boolean[]{false};
    // The blobs are read as strings here and reused by both the description check and the
    // description diff in renderTemplate.
    this.previousDesc = PrimitiveAssociationSemantics.getBlobAsString((Entity) this.getTemplateParameters().get("previous"), "description");
    this.nextDesc = PrimitiveAssociationSemantics.getBlobAsString((Entity) this.getTemplateParameters().get("next"), "description");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> $scope, TBuilderContext builderContext) {
    // The table and tbody wrapper are written unconditionally, so even when no row passes its
    // check the output still contains an empty table.
    builderContext.appendIndent();
    builderContext.append("<table style=\"");
    builderContext.append("border:0; border-collapse: collapse; border-spacing: 0; margin: 0  0  1em; padding: 0;" + "margin-top:1em;" + "color:#000000");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Project row: shown when EntityOperations.equals finds the two project entities different and
    // IssueChangeUtil.checkCondition accepts the result. That check receives the shared hasChanges
    // array, as every row check below does.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "project"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "project"))), (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;");
      builderContext.append("\">Project</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin:0;text-decoration:line-through;");
      builderContext.append("\">");
      // The old value is struck through: the previous project's name, with "<undefined>" passed as
      // the default for the name lookup, followed by the previous snapshot's issue id.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "project"), "name", String.class, "<undefined>")));
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"))));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new value is written on the next line without strike-through, in the same
      // name-comma-id format but read from the next snapshot.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "project"), "name", String.class, "<undefined>")));
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Visibility row compares the permittedGroup links of the two snapshots; the same struck-old
    // and plain-new layout is used.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "permittedGroup"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "permittedGroup"))), (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;");
      builderContext.append("\">Visible to Group</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin:0;text-decoration:line-through;");
      builderContext.append("\">");
      // "All Users" is passed as the default for each group-name lookup, both here and for the new
      // value below.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Summary row uses notEqualSummary, so two null summaries count as unchanged while a null and
    // a non-null summary count as changed.
    if (IssueChangeUtil.checkCondition(notEqualSummary((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "summary", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "summary", String.class, null)), (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;");
      builderContext.append("\">Summary</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The cell spans two columns because it holds one inline diff rather than separate old and
      // new lines.
      builderContext.append("<td colspan=\"2\" style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // toHtmlDiff receives the old and new summary, three nulls, and then three style strings.
      // ContentBuilder.toString builds those strings from the closures: a green background, a red
      // background and an empty string.
      builderContext.append(DiffUtil.toHtmlDiff((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "summary", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "summary", String.class, null), null, null, null, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("background-color: #E6FFE6");
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("background-color: #FFE6E6");
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Uses the descriptions cached in onEnter and follows the same null rules as the summary row.
    if (IssueChangeUtil.checkCondition(notEqualDescription(this.previousDesc, this.nextDesc), (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;");
      builderContext.append("\">Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"2\" style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // Same diff call and style strings as the summary row, applied to the cached description
      // strings.
      builderContext.append(DiffUtil.toHtmlDiff(this.previousDesc, this.nextDesc, null, null, null, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("background-color: #E6FFE6");
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("background-color: #FFE6E6");
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Removed attachments. Only this call receives seqRendered; the added-attachment loop below
    // does not, yet rows in both loops call shouldRender, which reads and sets that same flag.
    for (Entity removed : IssueChangeUtil.checkAttachmentSequence(removedAttachments, (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"), this.seqRendered)) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The header cell gets the word "Attachment" only on the row where shouldRender finds
      // seqRendered still false. Every later attachment row, in this loop or the next, keeps an
      // empty header cell, so the header covers the whole attachment block.
      if (((IssueChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append("Attachment");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The struck-through paragraph marks this attachment as removed; the added loop uses the
      // same markup without the line-through.
      builderContext.append("<p style=\"");
      builderContext.append("margin:0;text-decoration:line-through;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // cn carries the reference path of the "aRem" element, and p0 carries the attachment
      // converted to a string by the typeConvertManager bean and HTML-escaped.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("aRem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(removed)));
      builderContext.append("\"");
      // The template parameter attributes are written into the same anchor tag, between p0 and id.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId receives the full labeled input name of "aRem" together with the attachment, and
      // its result becomes the element id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("aRem"), removed)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // Title is "Added by " plus the author's full name, with " for " and the group name appended
      // only when the attachment has a permittedGroup. For example, author X with group Developers
      // gives "Added by X for Developers", and with no group just "Added by X".
      builderContext.append(HtmlStringUtil.html(("Added by " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(removed, "author"), "fullName", String.class, null)) + (!(EntityOperations.equals(AssociationSemantics.getToOne(removed, "permittedGroup"), (Entity) null)) ? " for " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(removed, "permittedGroup"), "name", String.class, "All Users") : "")));
      builderContext.append("\"");
      builderContext.append(" style=\"color: #084B96;text-decoration: none\"");
      builderContext.append(" href=\"");
      // The link target is the persistent file URL of the attachment entity; the HTML-escaped
      // attachment name below becomes the link text.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(removed, null, null, true)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Added attachments use the same row markup as the removed loop, but with the "aAdd" reference
    // and no strike-through; this call does not receive seqRendered.
    for (Entity added : IssueChangeUtil.checkAttachmentSequence(addedAttachments, (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Shares the header flag with the removed loop, so "Attachment" is printed here only if no
      // earlier attachment row has already printed it.
      if (((IssueChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append("Attachment");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin:0;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("aAdd"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(added)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("aAdd"), added)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(("Added by " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "author"), "fullName", String.class, null)) + (!(EntityOperations.equals(AssociationSemantics.getToOne(added, "permittedGroup"), (Entity) null)) ? " for " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "permittedGroup"), "name", String.class, "All Users") : "")));
      builderContext.append("\"");
      builderContext.append(" style=\"color: #084B96;text-decoration: none\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(added, null, null, true)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Removed links: the previous snapshot's accessible non-draft links, excluding those in the
    // next snapshot's issueLinks2, with current passed as the issue whose access is checked.
    for (Entity removed : IssueChangeUtil.checkIssueLinkSequence(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getAccessibleNonDraftLinksExcepting((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "issueLinks2")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      // nowrap keeps a multi-word link type name on one line in the header cell.
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;white-space:nowrap");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Direction is judged relative to current. An outward link shows the link type's outward
      // name and any other link shows its inward name; the ": " separator is appended after
      // either.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(removed, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      }
      builderContext.append(": ");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin:0;text-decoration:line-through;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      // The linked issue is found from current through getLinkedIssue and asked for its URL for
      // the "to" parameter. It is looked up again for the title, so each link row calls
      // getLinkedIssue four times.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("to"), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getTitle(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Added links: the same query reversed, the next snapshot's links excluding the previous
    // snapshot's issueLinks2, rendered without strike-through.
    for (Entity added : IssueChangeUtil.checkIssueLinkSequence(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getAccessibleNonDraftLinksExcepting((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "issueLinks2")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;white-space:nowrap");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Same direction rule as in the removed-link rows: outward name or inward name, chosen
      // relative to current.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(added, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      }
      builderContext.append(": ");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin:0;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      // Same URL and title lookups as in the removed-link row, applied to the added link.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("to"), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getTitle(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Custom field rows: each accessible custom field of current becomes a CustomFieldChange built
    // from the previous and next snapshots, and only those whose nonTrivial flag is set are passed
    // on to checkProjectCustomFieldSequence.
    for (CustomFieldChange customFieldChange : IssueChangeUtil.checkProjectCustomFieldSequence(Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))).select(new ISelector<Entity, CustomFieldChange>() {
      public CustomFieldChange select(Entity it) {
        // Reads previous and next from the template parameters on each selection rather than
        // capturing them once.
        return new CustomFieldChange(it, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"));
      }
    }).where(new IWhereFilter<CustomFieldChange>() {
      public boolean accept(CustomFieldChange it) {
        return it.nonTrivial;
      }
    }), (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;");
      builderContext.append("\">");
      // The header cell shows the name of the field's prototype, HTML-escaped.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(customFieldChange.field, "prototype"), "name", String.class, null)));
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold;");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Old and new values are printed independently. A field cleared to null shows only the
      // struck-through old presentation, a field set from null shows only the new one, and a field
      // changed between two values shows both.
      if (customFieldChange.prevValue != null) {
        builderContext.appendIndent();
        builderContext.append("<p style=\"");
        builderContext.append("margin:0;text-decoration:line-through;");
        builderContext.append("\">");
        // The printed text is the presentation string stored on the change object, not the raw
        // value that the null test reads.
        builderContext.append(HtmlStringUtil.html(customFieldChange.prevPresentation));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      if (customFieldChange.nextValue != null) {
        builderContext.appendIndent();
        builderContext.append("<p style=\"");
        builderContext.append("margin:0;");
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(customFieldChange.nextPresentation));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Unwinds the two indent levels opened for the table and tbody tags, so the closing tags line
    // up with the opening ones.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  // True only on the first call, so the "Attachment" header is printed once for all attachment rows.
  public boolean shouldRender() {
    // When the thread already holds this executor's session, that session is reused. Otherwise
    // prolog opens one and useExec records that this call owns it.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      // start runs only for a session this call opened, and epilog in finally closes that same
      // session on every exit path, normal or exceptional.
      if (useExec) {
        exec.start();
      }
      // Test-and-set on the shared flag: a fresh {false} returns true and becomes {true}, and
      // every later call returns false until onEnter replaces the array.
      boolean shouldRender = !(seqRendered[0]);
      if (shouldRender) {
        seqRendered[0] = true;
      }
      return shouldRender;
    } catch (Throwable ex) {
      // With an owned session, the executor handles the error and a DoNothingException is thrown
      // in its place. With an inherited session, runtime exceptions propagate unchanged and
      // checked ones are wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-aware inequality: null vs null is false, null vs "x" is true, and "x" vs null is true
   * because equals(null) returns false.
   */
  private static boolean notEqualSummary(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  /**
   * Same rule as notEqualSummary, applied to the two description strings cached in onEnter.
   */
  private static boolean notEqualDescription(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
