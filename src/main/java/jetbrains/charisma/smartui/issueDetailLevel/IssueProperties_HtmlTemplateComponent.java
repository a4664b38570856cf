/*
 * Renders an issue's property bar as HTML: a vote widget, one editor per visible custom field, and
 * a date/attachments/comments block. The template parameters in use are issue, propertyVisibility,
 * filterData, voteChanged, issueChange, editMode and descriptionExpanded. Before rendering, the
 * beforeRender handler sets the draft flag and fills the list of visible fields, and onEnter fills
 * in missing flags and detects the browser. renderTemplate writes the markup, and
 * doBuildComponentTree builds the same child components without output. Each follows one of two
 * layouts, nested divs or, for Internet Explorer, a one-row table. The two public lookups cache
 * per-field editor data in filterData when it is present.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Instance fields are written by the beforeRender handler and by onEnter, then read by
 * renderTemplate and doBuildComponentTree. Those two methods therefore rely on both hooks having
 * run first: visibleCustomFields is iterated without a null check, and isIE picks the layout.
 */
public class IssueProperties_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True when the issue parameter is a draft. A draft never gets the vote widget or the date
   * block.
   */
  private boolean draft;
  /**
   * The last entry of visibleCustomFields, stored as a side effect of the beforeRender handler's
   * return expression.
   */
  private Entity lastAccessibleCustomField;
  /**
   * Custom fields shown as editors: accessible to the issue, visible under propertyVisibility, and
   * not of a read-only type. The same list instance may be shared through filterData by every
   * issue in the same project.
   */
  private List<Entity> visibleCustomFields;
  /**
   * Chooses the markup in renderTemplate and the matching child tree in doBuildComponentTree. True
   * means the table layout, false means the div layout.
   */
  private boolean isIE;

  /**
   * Child constructor: no action controller, so this component is driven by its parent. The
   * template name is passed in by the caller.
   */
  public IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor with a controller and no parent component.
   */
  public IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor that fixes the template name to IssueProperties. doBuildComponentTree's
   * parentless branches use this shape for their own children.
   */
  public IssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueProperties", templateParameters);
  }

  public IssueProperties_HtmlTemplateComponent() {
    super(null, null, "IssueProperties");
  }

  /**
   * Registers the beforeRender handler that computes draft and visibleCustomFields. Every field
   * iteration in renderTemplate and doBuildComponentTree depends on this handler having assigned
   * the list.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _Adapters._return_P1_E0_to__void_P1_E0_adapter<>(new _FunctionTypes._return_P1_E0<Entity, TBuilderContext>() {
      public Entity invoke(TBuilderContext builderContext) {
        // Looks up the persistent Issue class for the issue entity and asks whether it is a draft.
        // The flag drives both layouts.
        IssueProperties_HtmlTemplateComponent.this.draft = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        // Wraps the field query in a supplier so that it can run directly, or be handed to
        // filterData in the same form.
        _FunctionTypes._return_P0_E0<? extends List<Entity>> getVisibleCustomFields = new _FunctionTypes._return_P0_E0<IListSequence<Entity>>() {
          public IListSequence<Entity> invoke() {
            // Takes the issue's accessible custom fields in their original order, keeps those
            // passing the filter, and copies the result into a list sequence, so the supplier
            // returns a materialised list rather than a lazy view.
            return Sequence.<Entity>fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")))).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                // Both tests use the field's prototype. It must be visible under the
                // propertyVisibility entity, and its type must not be a ReadOnlyFieldType.
                // Example: accessible fields A, B and C, where B is hidden and C is read-only,
                // give [A].
                return ((PropertyVisibilityImpl)DnqUtils.getPersistentClassInstance(((Entity)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("propertyVisibility")), "PropertyVisibility")).isVisible(AssociationSemantics.getToOne(it, "prototype"), ((Entity)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("propertyVisibility"))) && !(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof ReadOnlyFieldType);
              }
            }).toListSequence();
          }
        };
        // with filter data present, the visible fields are cached per project
if ((FilterData)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")==null) {
          // No filterData: the query runs on every beforeRender call for this component.
          IssueProperties_HtmlTemplateComponent.this.visibleCustomFields = getVisibleCustomFields.invoke();
        } else {
          // getUserObject receives the project entity as key and the supplier itself, not its
          // result, so the filtering query is not run here directly. The returned Object is cast
          // to List<Entity>.
          IssueProperties_HtmlTemplateComponent.this.visibleCustomFields = (List<Entity>)((FilterData)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getUserObject(AssociationSemantics.getToOne(((Entity)IssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "project"), getVisibleCustomFields);
        }
        // Stores the last visible field and returns it as the handler's value. For [A, B] this is
        // B.
        return IssueProperties_HtmlTemplateComponent.this.lastAccessibleCustomField = QueryOperations.<Entity>getLast(IssueProperties_HtmlTemplateComponent.this.visibleCustomFields);
      }
    });
  }

  /**
   * Uses an InheritTransactionExecutor. getCustomFieldTypeDependentId and getEditorTemplateName
   * compare its session with the thread's session to decide whether to open their own.
   */
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Runs before rendering and fills in defaults so the later (Boolean) casts on editMode and
   * descriptionExpanded unbox a value instead of null.
   */
  @Override
  protected void onEnter() {
    // Absent descriptionExpanded becomes false. An explicitly supplied value, true or false, is
    // left untouched.
    if (this.getTemplateParameters().get("descriptionExpanded") == null) {
      this.getTemplateParameters().put("descriptionExpanded", false);
    }
    // Absent editMode becomes false, so the vote widget appears unless the caller sets editMode to
    // true or the issue is a draft.
    if (this.getTemplateParameters().get("editMode") == null) {
      this.getTemplateParameters().put("editMode", false);
    }
    // Evaluated on each entry from the current request's user agent. Only Internet Explorer
    // selects the table layout.
    this.isIE = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER;
  }

  /**
   * Writes the outer div, then one of two layouts, then closes the outer div. Each increaseIndent
   * is paired with a decreaseIndent so nested children start at the right depth.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the ip prefix and the issue. The same value becomes the
    // refresh element id, so a partial refresh replaces this outer div.
    final String id = ParameterUtil.getParameterString("ip", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // Must happen before tryRenderHidden so the id is known even when nothing visible is written.
    this.setRefreshElementId(id);

    // When tryRenderHidden handles the output, none of the markup below is written and no children
    // are built.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // checkId is given the same ip prefix and issue as the refresh id above. Its result is
    // HTML-escaped before it is placed inside the attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("ip", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\" class=\"dtbl\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Div layout: a dtbl-cell wrapping a properties div that holds the vote cell and the field
    // editors, followed by a sibling date cell.
    if (!(isIE)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"dtbl-cell\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"properties\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Votes only for saved issues outside edit mode. Example: draft false and editMode true
        // omits the vote cell but still renders the date block below.
        if (!(this.draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"vote-wrapper dtbl-cell\">");
          {
            {
              // Fresh parameter map for Votes2. It passes on the issue and the voteChanged
              // callback, which is cast from the parent's parameters and may be null.
              Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
              childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
              childTemplateParameters.put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
              // isAttribute is always true here, in both layouts.
              childTemplateParameters.put("isAttribute", true);
              TemplateComponent childTemplateComponent;
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                String childTemplateName = "Votes2";
                // Looks for the Votes2 child kept from an earlier build under the same name. If
                // found, it is reused with new parameters instead of being replaced, so its state
                // survives a re-render.
                childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                else childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                // Without a current component there is nothing to reuse, so a new Votes2 is
                // created and its parameters are set afterwards.
                childTemplateComponent = new Votes2_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              // The ref name equals the child name, so the lookup on the next render finds this
              // component again.
              childTemplateComponent.setRefName("Votes2");
              TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              // Registers the child under its template name with the current component, when one
              // exists, before it is built.
              if (parentTemplateComponent != null) parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              // Builds the child into the same builderContext, so its HTML lands inside the
              // vote-wrapper cell.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Iterates the list set by the beforeRender handler. With an empty list, only the vote and
        // date cells are written.
        for (Entity customField : visibleCustomFields) {
          // Null entries are skipped and produce no editor and no extra newline.
          if (!(EntityOperations.equals(customField, null))) {
            builderContext.appendIndent();
            {
              {
                Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                childTemplateParameters.put("cf", customField);
                TemplateComponent childTemplateComponent;
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                // The editor's template name depends on the field. It may come from filterData's
                // cache, and it is resolved even when no current component exists.
                String childTemplateName = ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEditorTemplateName(customField);
                if (currentTemplateComponent != null) {
                  // The child key is the cf prefix plus the field's type-dependent id. Two fields
                  // with different ids therefore get different keys, and each reuses only its own
                  // editor on the next render.
                  String childTemplateRefName = ParameterUtil.getParameterString("cf", ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
                  childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateRefName);
                  // Creates the editor by template name, since its class is known only at run time
                  // from getEditorTemplateName.
                  if (childTemplateComponent == null) childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
                  else childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  // Parentless case: the editor is created by name alone and given its parameters
                  // afterwards.
                  childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName);
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
                // Registers the script dependencies of the dynamically chosen editor template with
                // the page being built.
                LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
                // Every editor shares the ref name cf. The type-dependent id is set as the call
                // parameter to tell them apart.
                childTemplateComponent.setRefName("cf");
                childTemplateComponent.setCallParam(((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
                TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (parentTemplateComponent != null) parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
            }
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Drafts skip the date cell. The child receives the issue, descriptionExpanded,
      // propertyVisibility and issueChange from this component's parameters.
      if (!(this.draft)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"date dtbl-cell\">");
        {
          {
            {
              Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
              childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
              childTemplateParameters.put("descriptionExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
              childTemplateParameters.put("propertyVisibility", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
              childTemplateParameters.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
              TemplateComponent childTemplateComponent;
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                // In the div layout this child is named ir. The table layout uses iacd, so
                // switching browser layouts does not reuse one for the other.
                String childTemplateName = "ir";
                childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                else childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                // Parentless case: a new date component is created with its parameters set
                // afterwards, and nothing is reused.
                childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              childTemplateComponent.setRefName("ir");
              TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (parentTemplateComponent != null) parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }
        }
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<table class=\"properties\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<tbody>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // The same vote condition as the div layout: no draft and editMode false.
          if (!(this.draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
            builderContext.appendIndent();
            builderContext.append("<td class=\"vote-wrapper\">");
            {
              {
                Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                childTemplateParameters.put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
                childTemplateParameters.put("isAttribute", true);
                TemplateComponent childTemplateComponent;
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                  String childTemplateName = "Votes2";
                  childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  else childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new Votes2_HtmlTemplateComponent();
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
                childTemplateComponent.setRefName("Votes2");
                TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (parentTemplateComponent != null) parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
            }
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
          // Each non-null field gets its own attributes cell with an attr-wrapper div, instead of
          // sharing one properties container.
          for (Entity customField : visibleCustomFields) {
            if (!(EntityOperations.equals(customField, null))) {
              builderContext.appendIndent();
              builderContext.append("<td class=\"attributes\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<div");
                builderContext.append(" class=\"attr-wrapper\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  {
                    {
                      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                      childTemplateParameters.put("cf", customField);
                      TemplateComponent childTemplateComponent;
                      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                      String childTemplateName = ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEditorTemplateName(customField);
                      if (currentTemplateComponent != null) {
                        // The editor key is built the same way as in the div layout, from the cf
                        // prefix and the type-dependent id.
                        String childTemplateRefName = ParameterUtil.getParameterString("cf", ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
                        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateRefName);
                        if (childTemplateComponent == null) childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
                        else childTemplateComponent.setTemplateParameters(childTemplateParameters);
                      } else {
                        childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName);
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                      }
                      // As in the div layout, the dynamic editor's scripts are registered before
                      // the editor is built.
                      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
                      childTemplateComponent.setRefName("cf");
                      childTemplateComponent.setCallParam(((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
                      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
                      if (parentTemplateComponent != null) parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                    }
                  }
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          // The date cell is again omitted for drafts.
          if (!(this.draft)) {
            builderContext.appendIndent();
            builderContext.append("<td class=\"date\">");
            {
              {
                Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                childTemplateParameters.put("descriptionExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
                childTemplateParameters.put("propertyVisibility", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
                childTemplateParameters.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
                TemplateComponent childTemplateComponent;
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                  // The table layout names its date child iacd, matching the name used in
                  // doBuildComponentTree's table branch.
                  String childTemplateName = "iacd";
                  childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  else childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent();
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
                childTemplateComponent.setRefName("iacd");
                TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (parentTemplateComponent != null) parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
            }
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Creates or reuses the same children as renderTemplate, in the same order and under the same
   * conditions, through buildComponentTree, so no markup is written here. The isIE and draft
   * branches mirror renderTemplate, so the component tree matches the chosen layout.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(isIE)) {
      // The vote child appears in the tree only under the same condition that renders it: not a
      // draft and editMode false.
      if (!(this.draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
          childTemplateParameters.put("isAttribute", true);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "Votes2";
            childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
            // An existing Votes2 child gets the new parameters; otherwise a new one is created
            // with the current component as parent.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // The reused or new vote child is registered with the current component under its
            // template name.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component, the child is built from the parameter map alone.
            childTemplateComponent = new Votes2_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // One editor subtree per non-null visible field, keyed by cf plus the type-dependent id, as
      // in renderTemplate.
      for (Entity customField : visibleCustomFields) {
        if (!(EntityOperations.equals(customField, null))) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("cf", customField);
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            // Resolves the editor template name the same way as renderTemplate, so the tree holds
            // the same editor class that rendering will use.
            String childTemplateName = ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEditorTemplateName(customField);
            if (currentTemplateComponent != null) {
              String childTemplateRefName = ParameterUtil.getParameterString("cf", ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
              childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateRefName);
              if (childTemplateComponent == null) childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
              else childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName);
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("cf");
            // The call parameter is the field's type-dependent id, the same value used to build
            // the child key above.
            childTemplateComponent.setCallParam(((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
      // The date child is added only for non-drafts. In this branch it is named ir to match the
      // div layout's render.
      if (!(this.draft)) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("descriptionExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
          childTemplateParameters.put("propertyVisibility", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
          childTemplateParameters.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "ir";
            childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Parentless case: a standalone date component built from the parameter map.
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    } else {
      // Table-layout tree, mirroring the table branch of renderTemplate.
      if (!(this.draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
          childTemplateParameters.put("isAttribute", true);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "Votes2";
            childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Votes2_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // Field editors for the table layout. Keys and template names are derived exactly as in the
      // div branch.
      for (Entity customField : visibleCustomFields) {
        if (!(EntityOperations.equals(customField, null))) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("cf", customField);
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            String childTemplateName = ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEditorTemplateName(customField);
            if (currentTemplateComponent != null) {
              String childTemplateRefName = ParameterUtil.getParameterString("cf", ((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
              childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateRefName);
              if (childTemplateComponent == null) childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
              else childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = TemplateComponent.<TemplateComponent>create(childTemplateName);
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("cf");
            childTemplateComponent.setCallParam(((IssueProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCustomFieldTypeDependentId(customField));
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
      // The date child is again added only for non-drafts, here named iacd.
      if (!(this.draft)) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("descriptionExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
          childTemplateParameters.put("propertyVisibility", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
          childTemplateParameters.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // iacd matches the table branch of renderTemplate, so a component built here is found
            // again at render time.
            String childTemplateName = "iacd";
            childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Returns the field's type-dependent id, which renderTemplate and doBuildComponentTree use both
   * in child keys and as the editor call parameter. The value comes from ProjectCustomFieldImpl,
   * or from filterData's cache when filterData is set. The call runs inside the executor's
   * transaction only when the thread is not already in that session.
   */
  public String getCustomFieldTypeDependentId(final Entity customField) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    // The executor's own transaction is needed when the thread has no session or is in a different
    // one. If the thread already holds the executor's session, the lookup runs directly in it.
    boolean useExec = tran == null || tran != exec.getSession();

    if (useExec) {
      // prolog returns the session that is later passed to epilog in the finally block.
      tran = exec.prolog();
    }
    try {
      // start is called only after prolog, and only on the path that opened its own transaction.
      if (useExec) exec.start();
      // Without filterData, the id is computed on each call. With filterData, the key is cftdi
      // plus the field's persistent id, and the supplier computes the same value.
      return (FilterData)this.getTemplateParameters().get("filterData")==null?((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField):((String)((FilterData)this.getTemplateParameters().get("filterData")).getUserObject("cftdi" + DnqUtils.toPersistentId(customField), new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField);
        }
      }));
    } catch (Throwable ex) {
      // On the executor path, the executor handles the exception, then DoNothingException is
      // thrown in place of the original.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // In the caller's own session, runtime exceptions pass through unchanged. Any other
      // Throwable, including an Error, is wrapped in a RuntimeException.
      if (ex instanceof RuntimeException) throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      // Closes the transaction opened by prolog, on success and on failure alike, and only when
      // this call opened it.
      if (useExec) exec.epilog(tran);
    }
  }

  /**
   * Returns the name of the editor template for a field, which renderTemplate and
   * doBuildComponentTree pass to TemplateComponent.create. It uses the same transaction handling
   * as getCustomFieldTypeDependentId.
   */
  public String getEditorTemplateName(final Entity customField) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();

    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) exec.start();
      // With filterData, the cache key is the custom field entity itself, not a string, so it does
      // not collide with the cftdi string keys or the project keys used for the visible list.
      return (FilterData)this.getTemplateParameters().get("filterData")==null?((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField):(String)((FilterData)this.getTemplateParameters().get("filterData")).getUserObject(customField, new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField);
        }
      });
    } catch (Throwable ex) {
      // The executor handles the failure, and DoNothingException replaces the original exception.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // Without the executor, runtime exceptions are rethrown as-is and everything else is wrapped
      // in a RuntimeException.
      if (ex instanceof RuntimeException) throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only when this call opened the transaction, and it receives the session from
      // prolog.
      if (useExec) exec.epilog(tran);
    }
  }
}
