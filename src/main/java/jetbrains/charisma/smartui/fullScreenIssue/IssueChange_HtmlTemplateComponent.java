/*
 * Renders one entry of an issue's change history as HTML by comparing two snapshots of the same
 * issue, passed as the template parameters "previous" and "next". A third entity, "current",
 * decides the direction of each link and which custom field prototypes are readable. Before
 * rendering, a handler works out the attachment differences and the legacy field changes and
 * stores them in fields that renderTemplate and doBuildComponentTree both read, so that handler
 * has to run first. renderTemplate writes one titled section per kind of difference, in a fixed
 * order: attachments, project, visible group, resolved date, summary, description, removed links,
 * added links, then custom and legacy field changes. Attachments and field changes are drawn by
 * Attachment and FieldChange child components, which doBuildComponentTree creates or reuses again
 * without writing markup.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.panel.attachment.Attachment_HtmlTemplateComponent;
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
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The three fields below hold per-render state. The before-render handler reassigns them each time
 * it runs, and they stay null until it first runs.
 */
public class IssueChange_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Legacy field changes between the previous and next snapshots, keyed by string, as returned by
   * IssueChangeUtil.getLegacyFieldChanges. Each MergedFieldChange receives the whole map. Every
   * value that reports visible changes also gets its own FieldChange child, after the custom field
   * changes.
   */
  private Map<String, LegacyFieldChange> legacyFieldChanges;
  /**
   * Attachments of the previous snapshot that the next one lacks, that is the removed ones. They
   * are rendered inside spans of class old, with the previous snapshot as their issue.
   */
  private List<Entity> prevAttachments;
  /**
   * Attachments of the next snapshot that the previous one lacks, that is the added ones. They are
   * rendered with the next snapshot as their issue.
   */
  private List<Entity> nextAttachments;


  /**
   * The child-component constructors pass null as the action controller. templateName is the name
   * under which the parent registers this component.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * The controller-based constructors take an action controller, with or without a parent
   * component.
   */
  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone constructors have neither a controller nor a parent and use the fixed template
   * name IssueChange.
   */
  public IssueChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChange", templateParameters);
  }

  public IssueChange_HtmlTemplateComponent() {
    super(null, null, "IssueChange");
  }


  /**
   * Installs the before-render handler that refreshes the legacy changes and both attachment lists
   * from the current template parameters. "previous" and "next" are cast to Entity and handed to
   * IssueImpl, so both must be issue snapshots.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler =
      new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          legacyFieldChanges = IssueChangeUtil.getLegacyFieldChanges(((Entity) getTemplateParameters().get("previous")), (Entity) getTemplateParameters().get("next"));
          // getPersistentClassInstance returns the object for the "Issue" type, which is cast to
          // IssueImpl. Its methods take the entity as an argument, so the same snapshot is passed
          // twice.
          Iterable<Entity> nextAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("next")), "Issue")).getAttachments(((Entity) getTemplateParameters().get("next")));
          Iterable<Entity> prevAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("previous")), "Issue")).getAttachments(((Entity) getTemplateParameters().get("previous")));
          // exclude keeps the entities of its first argument that are absent from the second.
          // Example: with previous attachments {A, B} and next attachments {B, C}, nextAttachments
          // becomes [C] and prevAttachments becomes [A]. B is in both snapshots and is not shown.
          nextAttachments = Sequence.fromIterable(QueryOperations.exclude(nextAttaches, prevAttaches)).toListSequence();
          prevAttachments = Sequence.fromIterable(QueryOperations.exclude(prevAttaches, nextAttaches)).toListSequence();
        }
      };
  }


  /**
   * Sets the executor field of the base class to an InheritTransactionExecutor for this component.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }


  /**
   * Writes the HTML in a fixed order of sections, each behind its own test, so an unchanged aspect
   * adds nothing. Every increaseIndent is matched by a decreaseIndent before the closing tag,
   * which returns the indent level to where it started after each block. rootMap is not read. The
   * template parameters are always read again through
   * builderContext.getCurrentTemplateComponent().
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The Attachment section appears only if at least one attachment was removed or added. Both
    // loops then run, and an empty list simply adds no blocks. With the example [A] removed and
    // [C] added, the section holds one removed block for A followed by one added block for C.
    if (!(QueryOperations.isEmpty(prevAttachments)) || !(QueryOperations.isEmpty(nextAttachments))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Attachment</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each removed attachment gets its own change-block span. The indent is raised inside the
      // span and lowered again before the span closes.
      for (final Entity removed : prevAttachments) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"change-block\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // An attachment the viewer cannot access still produces a block, but the block holds only
        // the words "is removed". None of that attachment's details are passed to a child
        // component.
        if (IssueAttachmentImpl.checkAccess(removed)) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"old\">");
          Map<String, Object> childTemplateParameters = new StringHashMap();
          // The removed attachment is drawn with the previous snapshot as its issue, the snapshot
          // that still holds it. noActions is set to true for every attachment child in this
          // component.
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"));
          childTemplateParameters.put("a", removed);
          childTemplateParameters.put("noActions", true);
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if ((currentTemplateComponent != null)) {
              // The child name is built from the ref name "rat" and the attachment entity.
              // getOldChildTemplateComponent looks up a child from an earlier build under that
              // name, so the lookup is per attachment.
              String childTemplateName = ParameterUtil.getParameterString("rat", removed);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              // If no earlier child exists, a new Attachment component is created with this
              // component as parent. Otherwise the earlier one is kept and only its parameters are
              // replaced.
              if ((childTemplateComponent == null)) {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component there is no parent and no name. The child is created
              // bare and given its parameters afterwards.
              childTemplateComponent = new Attachment_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            // The ref name and call parameter are set on the child whether it was just created or
            // reused.
            childTemplateComponent.setRefName("rat");
            childTemplateComponent.setCallParam(removed);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if ((currentTemplateComponent1 != null)) {
              // The child is registered under its template name only if a current component
              // exists.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The child writes its markup into the same builderContext, so its output ends up
            // inside the span of class old opened above.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("is removed");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }

      // Added attachments follow the removed loop, but use the ref name "aat" and the next
      // snapshot as their issue. Unlike removed ones, they are not wrapped in a span of class old.
      for (final Entity added : nextAttachments) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"change-block\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // As with removed attachments, an inaccessible added attachment shows only the words "is
        // added".
        if (IssueAttachmentImpl.checkAccess(added)) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"));
          childTemplateParameters.put("a", added);
          childTemplateParameters.put("noActions", true);
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if ((currentTemplateComponent != null)) {
              String childTemplateName = ParameterUtil.getParameterString("aat", added);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if ((childTemplateComponent == null)) {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("aat");
            childTemplateComponent.setCallParam(added);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if ((currentTemplateComponent1 != null)) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("is added");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // A project change is detected by comparing the project references of the two snapshots with
    // EntityOperations.equals, not by comparing project names.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "project"), AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "project")))) {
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
      // The old side shows the project name followed by the issue ID from the previous snapshot.
      // The name falls back to "<undefined>" when none is read. Both parts are HTML-escaped and
      // separated by a comma.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "project"), "name", String.class, "<undefined>"))));
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))));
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
      // The new side, with class single-value, repeats the same pattern for the next snapshot.
      // Both IDs appear because each is read from its own snapshot.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "project"), "name", String.class, "<undefined>"))));
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The visible-group section follows the same old/new layout as the project section. It is
    // triggered when the permittedGroup references differ.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "permittedGroup"), AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "permittedGroup")))) {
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
      // "All Users" is the default passed to the name lookup, so a side that yields no group name
      // is shown as All Users.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "permittedGroup"), "name", String.class, "All Users"))));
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
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "permittedGroup"), "name", String.class, "All Users"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The resolved timestamps are raw Long values, and null is passed as the default when reading
    // them. DateTimeOperations.compare with CompareType.NE, at millisOfSecond precision, decides
    // whether they differ and so whether the section appears.
    if (DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null)), CompareType.NE, ((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "resolved", null)), DateTimeFieldType.millisOfSecond())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Resolved Date</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The old value is written only when the previous snapshot has a resolved time. Otherwise
      // the block holds just the new side.
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null)))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"old\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The timestamp is converted to the time zone of the current resident user from
        // CurrentUserResidence. It is then printed with the optimalPrecise formatter and
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"");
      // The class attribute is always written. It contains single-value only when an old value was
      // shown above, and is otherwise left empty.
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "resolved", null)))) {
        builderContext.append("single-value");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The new side shows the next snapshot's resolved time in the same format. If that value is
      // null, it shows the word None instead.
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "resolved", null)))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "resolved", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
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
    }
    // The summaries are compared with notEqualSummary, so two null summaries count as equal, while
    // null against text counts as a change.
    if (notEqualSummary(((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "summary", String.class, null)), ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "summary", String.class, null)))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Summary</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // toHtmlDiff receives both raw summaries and the CSS class names for inserted, deleted and
      // unchanged text. Its last three arguments come from content builders that append nothing.
      // The diff output is appended as returned, without the HtmlStringUtil.html call used for the
      // plain values above.
      builderContext.append(DiffUtil.toHtmlDiff(((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "summary", String.class, null)), ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "summary", String.class, null)), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The descriptions are trimmed to null before comparing. Example: "  text " against "text"
    // compares "text" with "text" and adds no section, and an empty or whitespace-only description
    // counts the same as none.
    if (notEqualDescription(StringUtils.trimToNull(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "description")), StringUtils.trimToNull(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "description")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Description</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // The diff itself receives the untrimmed description blobs, not the trimmed values used for
      // the test.
      builderContext.append(DiffUtil.toHtmlDiff(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "description"), PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "description"), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // getAccessibleNonDraftLinksExcepting is called on the previous snapshot, with the next
    // snapshot's issueLinks2 as the set to except and current as the first argument. Each link it
    // yields gets a title block and a change-block drawn as an old value.
    for (final Entity removed : ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "Issue")).getAccessibleNonDraftLinksExcepting(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "issueLinks2")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // isOutward, called on the current issue for this link, picks the outward or inward name of
      // the link type for the title. The same test below picks target or source for the anchor.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).isOutward(removed, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(removed, "linkType"))));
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
      // A removed link sits in a div of class old inside the change-block. Added links further
      // down have no such wrapper.
      builderContext.append("<div class=\"old\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).isOutward(removed, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        // The anchor gets the class resolved when the linked issue is resolved according to
        // IssueStateService. Otherwise its class attribute is empty.
        if (IssueStateService.isResolved(AssociationSemantics.getToOne(removed, "target"))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The href is the Issue template URI with the linked issue's ID as the issueId query
        // parameter. The typeConvertManager bean converts the value, and the whole URI is
        // HTML-escaped. The anchor text is the linked issue's title.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue")).getId(AssociationSemantics.getToOne(removed, "target")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue")).getTitle(AssociationSemantics.getToOne(removed, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        // When the link is not outward for the current issue, the anchor points at the link's
        // source issue instead of its target.
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        if (IssueStateService.isResolved(AssociationSemantics.getToOne(removed, "source"))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue")).getId(AssociationSemantics.getToOne(removed, "source")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue")).getTitle(AssociationSemantics.getToOne(removed, "source"))));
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

    // Added links mirror the removed ones with the roles swapped. The next snapshot's links are
    // read, excepting those of the previous snapshot, and each anchor is placed directly in the
    // change-block.
    for (final Entity added : ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue")).getAccessibleNonDraftLinksExcepting(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "issueLinks2")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).isOutward(added, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(added, "linkType"))));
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
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).isOutward(added, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        if (IssueStateService.isResolved(AssociationSemantics.getToOne(added, "target"))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue")).getId(AssociationSemantics.getToOne(added, "target")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue")).getTitle(AssociationSemantics.getToOne(added, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"");
        if (IssueStateService.isResolved(AssociationSemantics.getToOne(added, "source"))) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue")).getId(AssociationSemantics.getToOne(added, "source")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue")).getTitle(AssociationSemantics.getToOne(added, "source"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // One candidate change is built for each custom field prototype that the current issue can
    // read. Each CustomFieldChange compares the previous and next snapshots for that prototype and
    // is combined with the legacy map in a MergedFieldChange. Only candidates whose
    // hasVisibleChanges is true are rendered.
    for (final MergedFieldChange change : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getReadAccessiblePrototypes(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
      public MergedFieldChange select(Entity it) {
        return new MergedFieldChange(new CustomFieldChange(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), it), legacyFieldChanges);
      }
    }).where(new IWhereFilter<MergedFieldChange>() {
      public boolean accept(MergedFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      builderContext.appendIndent();
      // The FieldChange child receives the change object as its only parameter, "change".
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if ((currentTemplateComponent != null)) {
          // Every field-change child in both loops uses the same fixed name, FieldChange. That
          // name is also the key for looking up an earlier child.
          String childTemplateName = "FieldChange";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if ((childTemplateComponent == null)) {
            childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set, but no call parameter is set, unlike the attachment children.
        childTemplateComponent.setRefName("FieldChange");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if ((currentTemplateComponent1 != null)) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendNewLine();
    }

    // Legacy field changes come after all custom ones, in the iteration order of the map's values.
    // They are filtered by their own hasVisibleChanges and drawn with the same FieldChange child.
    for (final LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
      public boolean accept(LegacyFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if ((currentTemplateComponent != null)) {
          String childTemplateName = "FieldChange";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if ((childTemplateComponent == null)) {
            childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("FieldChange");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if ((currentTemplateComponent1 != null)) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child component tree without writing any markup. Only the sections that create
   * children are repeated here: attachments and the two kinds of field changes. Their conditions,
   * names and order must match renderTemplate so that both passes create or reuse the same
   * children.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The same guard and access checks as in renderTemplate apply, so no child is created for an
    // attachment that renderTemplate draws as plain text.
    if (!(QueryOperations.isEmpty(prevAttachments)) || !(QueryOperations.isEmpty(nextAttachments))) {
      for (final Entity removed : prevAttachments) {
        if (IssueAttachmentImpl.checkAccess(removed)) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"));
          childTemplateParameters.put("a", removed);
          childTemplateParameters.put("noActions", true);
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if ((currentTemplateComponent != null)) {
              // The child name is built from "rat" and the attachment, as in renderTemplate, so a
              // child created here can be found again by name while rendering.
              String childTemplateName = ParameterUtil.getParameterString("rat", removed);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if ((childTemplateComponent != null)) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              // Here the child is always registered on the current component, whether it was
              // reused or newly created.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // Without a current component, the parameters are passed through the constructor
              // instead of being set afterwards.
              childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
            }
            // buildComponentTree continues into the child's own tree instead of rendering it.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }

      // The added attachments use "aat" and the next snapshot, as in the render pass.
      for (final Entity added : nextAttachments) {
        if (IssueAttachmentImpl.checkAccess(added)) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"));
          childTemplateParameters.put("a", added);
          childTemplateParameters.put("noActions", true);
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if ((currentTemplateComponent != null)) {
              String childTemplateName = ParameterUtil.getParameterString("aat", added);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if ((childTemplateComponent != null)) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
    // Uses the same prototype selection, merge with the legacy map and visibility filter as
    // renderTemplate, so the same field changes get children.
    for (final MergedFieldChange change : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getReadAccessiblePrototypes(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
      public MergedFieldChange select(Entity it) {
        return new MergedFieldChange(new CustomFieldChange(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), it), legacyFieldChanges);
      }
    }).where(new IWhereFilter<MergedFieldChange>() {
      public boolean accept(MergedFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if ((currentTemplateComponent != null)) {
          String childTemplateName = "FieldChange";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if ((childTemplateComponent != null)) {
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
    // Legacy changes are filtered the same way as in renderTemplate and share the FieldChange
    // name.
    for (final LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
      public boolean accept(LegacyFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if ((currentTemplateComponent != null)) {
          String childTemplateName = "FieldChange";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if ((childTemplateComponent != null)) {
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
  }


  /**
   * Null-safe inequality. Examples: (null, null) gives false, (null, "a") gives true, ("a", null)
   * gives true, and ("a", "a") gives false. Non-null values are compared with equals.
   */
  private static boolean notEqualSummary(Object previousValue, Object nextValue) {
    return previousValue != null ? !previousValue.equals(nextValue) : previousValue != nextValue;
  }

  /**
   * Same rule as notEqualSummary. Because renderTemplate trims both descriptions to null first,
   * whitespace-only text is equal to no description.
   */
  private static boolean notEqualDescription(Object previousValue, Object nextValue) {
    return previousValue != null ? !previousValue.equals(nextValue) : previousValue != nextValue;
  }
}
