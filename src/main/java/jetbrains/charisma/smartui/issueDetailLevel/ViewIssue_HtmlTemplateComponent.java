/*
 * Renders one issue as an HTML table row with up to three cells: an optional checkbox-and-watches
 * cell, a details cell and a date cell. An optional properties block and comment list follow the
 * table. A before-render handler copies the project key, time zone, detail level, property
 * visibility, reporter, updater, description and access flags into fields. renderTemplate and
 * doBuildComponentTree both branch on those fields and on the descriptionExpanded and
 * commentsExpanded parameters that onEnter defaults to false. Children are registered under short
 * names, and the callback factories look them up again by those names, running inside this
 * component's executor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for one issue. It reads the template parameters issue, searchRequest and
 * filterData, and passes issueChange and addFileAction through to children. renderTemplate and
 * doBuildComponentTree create children under the same conditions and with the same names, and
 * voteChanged, priorityChanged, refreshComments and refreshIssueAttachments find children by those
 * names. A new child, or a renamed one, has to be handled consistently in all of these places.
 */
public class ViewIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler. It is true only in summary mode, when the issue's project
   * has a priority custom field whose prototype is visible. It decides whether the olip child is
   * created in either pass, and whether the priorityChanged callback does anything when invoked.
   */
  private boolean showOneLineIssuePriority;
  /**
   * True when the search request's detail level equals DetailLevelImpl.SUMMARY. It chooses the
   * summ-wrapper layout around the summary child and, together with a collapsed description, adds
   * the shader span. The handler also uses it to skip the priority lookup outside summary mode.
   */
  private boolean summaryMode;
  /**
   * Short name of the filter's project, read by the handler and passed to the tags child under the
   * key projectKey.
   */
  private String projectKey;
  /**
   * Zone into which the created and updated timestamps are converted before they are printed in
   * the date cell and in its title attributes.
   */
  private DateTimeZone userTimeZone;
  /**
   * Detail level entity taken from the search request. It is compared against SUMMARY and
   * DESCRIPTION to decide which parts of the row are rendered; any level other than those two
   * takes the non-summary paths but gets no collapsed description block.
   */
  private Entity detailLevel;
  /**
   * Visibility settings cast to PropertyVisibility. They are used for the priority check and the
   * BY field check, and are passed to the tags and properties children.
   */
  private Entity propertyVisibility;
  /**
   * Reporter and last updater of the issue. They are compared with EntityOperations.equals so
   * that, in the expanded date cell, the updater gets a separate upd: line only when the two are
   * different entities.
   */
  private Entity reporter;
  private Entity updatedBy;
  /**
   * Description blob read as a string. StringUtils.isNotEmpty on it gates both description blocks,
   * so a null or empty description renders no description div in either the collapsed or the
   * expanded case.
   */
  private String description;
  /**
   * True only when a resident user exists and the user object hasAccessToCommands is true. It
   * controls the checkbox child ic.
   */
  private boolean commandsAvailable;
  /**
   * Negation of the isGuest user object. It controls the watches child w, and together with
   * commandsAvailable it decides whether the first table cell is written at all.
   */
  private boolean notGuest;

  /**
   * The constructors differ only in what they hand to the base class. A parent-only constructor
   * passes a null controller, a controller-only constructor passes a null parent, and one passes
   * both.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a template name pass ViewIssue and no controller or parent. The map
   * constructor is the form doBuildComponentTree uses for children when there is no current
   * component.
   */
  public ViewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewIssue", templateParameters);
  }

  public ViewIssue_HtmlTemplateComponent() {
    super(null, null, "ViewIssue");
  }

  /**
   * Installs the handler that fills the per-render fields. renderTemplate and doBuildComponentTree
   * read those fields without recomputing them, so they see null entities and false flags unless
   * this handler has run first for the current parameters.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(final TBuilderContext builderContext) {
        // filterData is dereferenced without a null check, so a missing filterData parameter
        // throws NullPointerException here, before any field is set.
        final Entity project = ((FilterData)getTemplateParameters().get("filterData")).getProject();
        projectKey = (String)PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
        // The time zone is fetched from filterData by the key userTimeZone, with a function that
        // reads the resident user's time zone passed in for computing it. The same keyed pattern
        // is used below for propertyVisibility, hasAccessToCommands and isGuest.
        userTimeZone = (DateTimeZone)((FilterData)getTemplateParameters().get("filterData")).getUserObject("userTimeZone", new _FunctionTypes._return_P0_E0<DateTimeZone>() {
          @Override
          public DateTimeZone invoke() {
            return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
          }
        });
        // detailLevel is read once here. summaryMode caches its comparison with SUMMARY, while
        // later checks against SUMMARY and DESCRIPTION compare detailLevel again directly; both
        // forms give the same answer for SUMMARY.
        detailLevel = AssociationSemantics.getToOne((Entity)getTemplateParameters().get("searchRequest"), "detailLevel");
        summaryMode = EntityOperations.equals(detailLevel, (DetailLevelImpl.SUMMARY.get()));
        // The propertyVisibility user object from filterData, or the search request's own
        // propertyVisibility produced by the supplied function, is cast to PropertyVisibility
        // before use.
        propertyVisibility = DnqUtils.cast(((FilterData)getTemplateParameters().get("filterData")).getUserObject("propertyVisibility", new _FunctionTypes._return_P0_E0<Entity>() {
          @Override
          public Entity invoke() {
            return AssociationSemantics.getToOne((Entity)getTemplateParameters().get("searchRequest"), "propertyVisibility");
          }
        }), "PropertyVisibility");
        // Outside summary mode the one-line priority is never shown, so the priority project
        // custom field is not looked up at all.
        if (!summaryMode) {
          showOneLineIssuePriority = false;
        } else {
          final Entity field = IssuePriorityService.getPriorityProjectCustomField(((Entity)getTemplateParameters().get("issue")));
          // The null check short-circuits, so a project without a priority field never reaches
          // isVisible. For example, summary mode with a priority field whose prototype is hidden
          // gives false, and with the prototype visible gives true.
          showOneLineIssuePriority = !(EntityOperations.equals(field, null)) && ((PropertyVisibilityImpl)DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).isVisible(AssociationSemantics.getToOne(field, "prototype"), propertyVisibility);
        }
        // Reporter and updater are read from the issue once per render and are then used for
        // titles, UserInfo children and the equality check in the date cell.
        reporter = AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "reporter");
        updatedBy = AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "updatedBy");
        // The description is read as a string from the blob property. It serves both for the
        // emptiness checks and as the wiki or plain source of the expanded block.
        description = PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description");
        final Entity user = CurrentUserResidence.getResident();
        // The user null check comes first, so with no resident user the access function never runs
        // and commandsAvailable is false. Otherwise the Boolean user object is unboxed, so it must
        // not be null.
        commandsAvailable = user != null && ((Boolean)((FilterData)getTemplateParameters().get("filterData")).getUserObject("hasAccessToCommands", new _FunctionTypes._return_P0_E0<Boolean>() {
          @Override
          public Boolean invoke() {
            return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasAccessToCommands(user);
          }
        })).booleanValue();
        // The Boolean isGuest user object is unboxed and negated, so it must be non-null; a guest
        // yields notGuest false and gets no watches child.
        notGuest = !(Boolean)((FilterData)getTemplateParameters().get("filterData")).getUserObject("isGuest", new _FunctionTypes._return_P0_E0<Boolean>() {
          @Override
          public Boolean invoke() {
            return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident());
          }
        });
      }
    };
  }

  /**
   * The executor stored here is the one that getIssueDescription and the callback factories
   * consult to decide whether to open their own session or use the thread's current one.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Seeds both expansion flags with false when they are absent. Every later read unboxes them
   * through a Boolean cast, which would throw NullPointerException on a missing key; values
   * already present, including true, are kept.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  /**
   * Writes the row markup through builderContext and keeps indentation balanced: each
   * increaseIndent after an opening tag is matched by a decreaseIndent before its closing tag.
   * Children are built inline at the point where their markup belongs, so the order of blocks here
   * is the order on the page.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"fixed-layout\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The first cell is written only if at least one of its two children will appear. A guest
    // without command access gets no cell, so that row has two cells instead of three.
    if (commandsAvailable || notGuest) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"issue-checkbox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (commandsAvailable) {
        builderContext.appendIndent();
        // Each child is built in the same steps. Its parameter map is filled, the previous child
        // of that name is reused from the builder context or a new one is constructed, then its
        // ref name is set, it is registered with the current component and it is built into the
        // output.
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "ic";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Reusing the previous child keeps the same object across re-renders and only swaps in
          // the fresh parameter map.
          if (childTemplateComponent == null) {
            childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueCheckbox_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is created standalone with the default
          // constructor and given its parameters afterwards; the registration below is then
          // skipped as well.
          childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueCheckbox_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name matches the template name ic, so the child is addressable under one name
        // both as a reference and in the parent's child map.
        childTemplateComponent.setRefName("ic");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registration is keyed by the child's template name. The callbacks depend on these keys
          // when they look up w, olip, cs and atchs, so renaming a child breaks its refresh.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      // Watches child, keyed w. The callback built by voteChanged refreshes this child.
      if (notGuest) {
        builderContext.appendIndent();
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "w";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("w");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      // The checkbox cell is closed only inside the same condition that opened it, so the td tags
      // stay paired.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // Details cell. It holds the optional priority, then the id and tags, then the summary, then
    // description-related content chosen by detail level and expansion, all inside an issue-info
    // div.
    builderContext.appendIndent();
    builderContext.append("<td class=\"issue-details\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"issue-info\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The flag is read from the current template component cast to this class, so the component
    // being rendered must be a ViewIssue_HtmlTemplateComponent, or the cast throws
    // ClassCastException.
    if (((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showOneLineIssuePriority) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // Priority child, keyed olip. It gets the issue and the search request, and
        // priorityChanged refreshes it only while showOneLineIssuePriority is true.
        final String childTemplateName = "olip";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.OneLineIssuePriority_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("olip");
      final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // The IssueId child ii is always built, with the issue, the search request and filterData. No
    // newline is appended after it, so the tags markup follows directly on the same line.
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "ii";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("ii");
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The tags child gets the issue under the key i, not issue, together with the visibility
    // settings and the project short name set by the handler.
    final Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("i", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters1.put("propertyVisibility", propertyVisibility);
    childTemplateParameters1.put("projectKey", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectKey);
    final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      final String childTemplateName = "tags";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueTagsInTitle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueTagsInTitle_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("tags");
    final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // Both branches build the same IssueSummary child is with the same parameters. In summary mode
    // it is wrapped in a summ-wrapper div; otherwise it is written bare.
    if (summaryMode) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"summ-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName = "is";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("is");
      final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      // The newline and indent changes close the summ-wrapper div at the same indent level at
      // which it was opened.
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName = "is";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("is");
      final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
    }
    // Collapsed description: a description block appears only when the text is non-empty and the
    // detail level is exactly DESCRIPTION. For SUMMARY, or any other level, nothing is written
    // here, and no link or attachment panels are built.
    if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      if (StringUtils.isNotEmpty(description) && EntityOperations.equals(detailLevel, (DetailLevelImpl.DESCRIPTION.get()))) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"description\"");
        builderContext.append(" tcd=\"true\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The decorated text from getIssueDescription is appended as returned, without the
        // HtmlStringUtil.html call that the expanded plain-text case applies.
        builderContext.append(((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueDescription());
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // Expanded description: the link panel lp and the attachment panel atchs are always built,
      // and the description block follows only if the text is non-empty.
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName = "lp";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("lp");
      final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      final Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters3.put("fullList", false);
      // The attachment panel gets refreshComments as attachmentUpdated, and fullList false.
      // Invoking that callback refreshes the cs comments child, which is only built while
      // commentsExpanded is true.
      childTemplateParameters3.put("attachmentUpdated", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshComments());
      final TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent6 != null) {
        final String childTemplateName = "atchs";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent();
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("atchs");
      final TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      if (StringUtils.isNotEmpty(description)) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"description\"");
        builderContext.append(" tcd=\"true\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The issue itself decides whether its description is wiki markup; both casts pass the
        // same issue entity.
        if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isWikiDescription(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
          builderContext.appendIndent();
          // Wiki text is processed with the issue as link context. Exception blocks start expanded
          // when the resident user's profile has exceptionsCollapsed false. That Boolean is
          // unboxed, so the property must hold a value. The HTML produced by processSafe is
          // appended as is.
          builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(description)).setIssueLinkissue(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).setCharismaWikiProcessor_exceptionsExpanded(!((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null)).booleanValue()).processSafe(builderContext));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          // A non-wiki description is HTML-escaped and written as a single line.
          builderContext.append(HtmlStringUtil.html(description));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The shader span is added only in summary mode while collapsed. For example, summary with
    // descriptionExpanded true gets no shader, but it does get the properties block below the
    // table.
    if (summaryMode && !(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.appendNewLine();
    }
    // Closes the issue-info div and the details cell, undoing the two indent levels opened for
    // them.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Date cell. It holds a collapse toggle link, then either the compact attachment-and-date
    // child or the reporter, updater and date lines.
    builderContext.append("<td class=\"issue-date\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The toggle anchor carries the ref path of the collapse action in cn and the issue in p0.
    // addTemplateParamAttributes adds this component's template parameters as further attributes.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 is the issue turned into a string by the typeConvertManager bean, then HTML-escaped for
    // use inside the attribute.
    builderContext.append(HtmlStringUtil.html((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id comes from checkId, given the full labeled input name for collapse and the issue
    // entity, and is escaped before it is written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title follows the current state: Collapse while expanded, Expand while collapsed.
    builderContext.append(HtmlStringUtil.html(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")).booleanValue() ? "Collapse" : "Expand"));
    builderContext.append("\"");
    builderContext.append(" class=\"collapse-toggler toggleDescrAnchor\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    // Same condition as summaryMode with a collapsed description. In that case the
    // IssueAttachmentAndDate child iad replaces the reporter and updater lines, and it is always
    // told descriptionExpanded false.
    if (EntityOperations.equals(detailLevel, (DetailLevelImpl.SUMMARY.get())) && !(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("descriptionExpanded", false);
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName = "iad";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueAttachmentAndDate_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueAttachmentAndDate_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("iad");
      final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
    } else {
      // The reporter line is shown only when the BY predefined field is visible. Its title reads
      // Reported by, the reporter's full name, on, and the creation time, and a UserInfo child for
      // the reporter sits inside the div.
      if (PredefinedField.BY.isVisible(propertyVisibility)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"reporter\" title=\"Reported by ");
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(reporter, "fullName", String.class, null)));
        builderContext.append(" on ");
        // The created value is cast to Long, converted into userTimeZone and printed with the
        // humanDateTime formatter, then escaped for the attribute.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
        builderContext.append("\">");
        final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters2.put("user", reporter);
        final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent4 != null) {
          final String childTemplateName = "UserInfo";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent();
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("UserInfo");
        final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent5 != null) {
          currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // The updater div is always written in this branch. It is empty, but its title holds the
      // updater's full name and the update time in humanDateTime format.
      builderContext.append("<div class=\"updater\" title=\"Updated by ");
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(updatedBy, "fullName", String.class, null)));
      builderContext.append(" at ");
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
      // Expanded rows show the updater again as an upd: line when the updater differs from the
      // reporter, then the update time in humanDateTime. Collapsed rows show only the update time,
      // in the gmailLike format.
      if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
        // When reporter and updater are the same entity, the upd: line and its UserInfo child are
        // skipped.
        if (!EntityOperations.equals(reporter, updatedBy)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">upd: ");
          final Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
          childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters3.put("user", updatedBy);
          final TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent3;
          if (currentTemplateComponent6 != null) {
            final String childTemplateName = "UserInfo";
            childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent3 == null) {
              childTemplateComponent3 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
            } else {
              childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
            }
          } else {
            childTemplateComponent3 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent();
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          }
          childTemplateComponent3.setRefName("UserInfo");
          final TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent7 != null) {
            currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), null)));
        builderContext.appendNewLine();
      }
    }
    // Closes the date cell, the row and the table in turn. The properties and comments blocks
    // below are built outside the table.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // The properties block is built for every level except SUMMARY, and for SUMMARY only while
    // expanded. For example, SUMMARY collapsed renders no properties, while DESCRIPTION collapsed
    // does.
    if (!EntityOperations.equals(detailLevel, (DetailLevelImpl.SUMMARY.get())) || (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters2.put("propertyVisibility", propertyVisibility);
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      // The properties child receives the current expansion state as descriptionExpanded, and
      // voteChanged, whose callback refreshes the w watches child.
      childTemplateParameters2.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      childTemplateParameters2.put("voteChanged", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).voteChanged());
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName = "ip";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueProperties_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueProperties_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("ip");
      final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
    }
    // Comments appear only while commentsExpanded is true. They get scrollable true, the parent's
    // addFileAction, and refreshIssueAttachments as attachmentUpdated, which refreshes the atchs
    // child when invoked.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("scrollable", true);
      childTemplateParameters2.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      childTemplateParameters2.put("attachmentUpdated", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName = "cs";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("cs");
      final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup, following the same conditions in the same order
   * as renderTemplate. Any change to when a child appears in renderTemplate has to be made here
   * too, or the two passes register different children.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Unlike renderTemplate, this pass sets no ref names and writes no cell markup; it only
    // creates, reuses and registers children and then descends into them.
    if (commandsAvailable || notGuest) {
      if (commandsAvailable) {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "ic";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueCheckbox_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // The child is registered with the current component before its own subtree is built.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the child is created with the parameter-map constructor
          // and left unregistered.
          childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueCheckbox_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      if (notGuest) {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "w";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Same cast-based read of showOneLineIssuePriority as in renderTemplate, so olip exists in the
    // tree exactly when it is rendered.
    if (((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showOneLineIssuePriority) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "olip";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.OneLineIssuePriority_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "ii";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same parameters for the tags child as in renderTemplate, including the issue under the key
    // i.
    final Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("i", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters1.put("propertyVisibility", propertyVisibility);
    childTemplateParameters1.put("projectKey", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectKey);
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      final String childTemplateName = "tags";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueTagsInTitle_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueTagsInTitle_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // Both summary branches build the same is child; only renderTemplate wraps it differently.
    if (summaryMode) {
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName = "is";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    } else {
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName = "is";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueSummary_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
    // Only the expanded branch has children here. The collapsed description block in
    // renderTemplate is plain markup with no child component.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName = "lp";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      final Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters3.put("fullList", false);
      childTemplateParameters3.put("attachmentUpdated", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshComments());
      final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent3 != null) {
        final String childTemplateName = "atchs";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    }
    // Mirrors the date cell: iad for a collapsed summary; otherwise the reporter's UserInfo if BY
    // is visible, and the updater's UserInfo when expanded and different from the reporter.
    if (EntityOperations.equals(detailLevel, (DetailLevelImpl.SUMMARY.get())) && !(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("descriptionExpanded", false);
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName = "iad";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueAttachmentAndDate_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueAttachmentAndDate_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    } else {
      if (PredefinedField.BY.isVisible(propertyVisibility)) {
        final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters2.put("user", reporter);
        final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          final String childTemplateName = "UserInfo";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
      if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
        if (!EntityOperations.equals(reporter, updatedBy)) {
          final Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
          childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters3.put("user", updatedBy);
          final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent3;
          if (currentTemplateComponent3 != null) {
            final String childTemplateName = "UserInfo";
            childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent3 != null) {
              childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
            } else {
              childTemplateComponent3 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
            }
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
          } else {
            childTemplateComponent3 = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(childTemplateParameters3);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
        }
      }
    }
    // Same condition as the properties block in renderTemplate, with the same voteChanged callback
    // passed in.
    if (!EntityOperations.equals(detailLevel, (DetailLevelImpl.SUMMARY.get())) || (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters2.put("propertyVisibility", propertyVisibility);
      childTemplateParameters2.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters2.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      childTemplateParameters2.put("voteChanged", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).voteChanged());
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName = "ip";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueProperties_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.issueDetailLevel.IssueProperties_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
    // Comments child, built only while commentsExpanded is true, with the same parameters as in
    // renderTemplate.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")) {
      final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("scrollable", true);
      childTemplateParameters2.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      childTemplateParameters2.put("attachmentUpdated", ((jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName = "cs";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }

  /**
   * Returns the issue's description as decorated by IssueFieldsDecorator with filterData.
   * renderTemplate calls it for the collapsed DESCRIPTION block.
   */
  public String getIssueDescription() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // Reuse the thread's session if it belongs to this executor, otherwise open a new one
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      // prolog opens a session for this call. Only then is start called and epilog run in finally,
      // so a session the thread already holds for this executor is left untouched.
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The result is computed and returned while the session is still open; the finally block
      // runs epilog afterwards.
      return IssueFieldsDecorator.getDescription(((Entity)getTemplateParameters().get("issue")), ((FilterData)getTemplateParameters().get("filterData")));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Builds the callback that the properties child receives as voteChanged. Only creating the
   * closure runs inside the transaction wrapper; invoke runs later, whenever the properties child
   * calls it, after epilog has run here.
   */
  public _FunctionTypes._void_P0_E0 voteChanged() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The closure holds no child reference. It looks up w among this component's children each
      // time it runs, so it acts on whichever watches child is registered at that moment.
      return new _FunctionTypes._void_P0_E0() {
        @Override
        public void invoke() {
          // The watches child is fetched twice, once as the widget and once for
          // HtmlTemplate.refresh, and both results go to Widget.addCommandResponseSafe.
          Widget.addCommandResponseSafe(((Watches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("w")), HtmlTemplate.refresh(((Watches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("w"))));
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Builds a callback that refreshes the olip priority child, using the same session handling as
   * voteChanged.
   */
  public _FunctionTypes._void_P0_E0 priorityChanged() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        @Override
        public void invoke() {
          // The flag is read when the callback runs. When it is false there is no olip child to
          // refresh, since both passes create it only while the flag is true.
          if (showOneLineIssuePriority) {
            Widget.addCommandResponseSafe(((OneLineIssuePriority_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("olip")), HtmlTemplate.refresh(((OneLineIssuePriority_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("olip"))));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Builds the callback passed to the attachment panel as attachmentUpdated. When invoked, it
   * refreshes the cs comments child found among this component's children.
   */
  private _FunctionTypes._void_P0_E0 refreshComments() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        @Override
        public void invoke() {
          // cs is looked up at invoke time, so the refresh targets whatever comments child is
          // registered when the attachment panel calls back.
          Widget.addCommandResponseSafe(((Comments_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("cs")), HtmlTemplate.refresh(((Comments_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("cs"))));
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Builds the callback passed to the comments child as attachmentUpdated. When invoked, it
   * refreshes the atchs attachment panel, which exists only while the description is expanded.
   */
  private _FunctionTypes._void_P0_E0 refreshIssueAttachments() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession == null || threadSession != transactionExecutor.getSession()) {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        @Override
        public void invoke() {
          // As with the other callbacks, atchs is fetched from this component's children at invoke
          // time, once for the widget and once for HtmlTemplate.refresh.
          Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("atchs")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("atchs"))));
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }
}
