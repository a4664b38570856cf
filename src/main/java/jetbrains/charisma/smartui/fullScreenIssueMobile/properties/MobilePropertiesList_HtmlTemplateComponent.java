/*
 * Renders the custom fields of an issue as a list for a mobile issue view, and gives each editable
 * field its own editor child component. onEnter runs first and fills the shared state: the ordered
 * field list in fields and the hasMore flag. renderTemplate writes a div holding a ul with one li
 * per field, and adds a "Show all" button when hasMore is set. doBuildComponentTree walks the same
 * fields list and builds the same editor children without writing HTML, so the child set must stay
 * in step with renderTemplate. The template parameters "issue" and "all" drive everything.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.properties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The field list computed in onEnter is kept in instance fields, and both renderTemplate and
 * doBuildComponentTree read it back from the component they run on.
 */
public class MobilePropertiesList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Fields returned by the issue's getAccessibleCustomFields, in that order; hasMore counts from
   * this list, not from fields.
   */
  private Iterable<Entity> accessibleFields;
  /**
   * The ordered list that gets rendered, with the assignee field first when the project has one,
   * cut to three entries unless "all" is true.
   */
  private Iterable<Entity> fields;
  /**
   * Assigned only when "all" is false; in "all" mode it keeps its earlier value, which is false on
   * a new instance.
   */
  private boolean hasMore;
  /**
   * The assignee field of the issue's project, or null when IssueAssigneeService returns none.
   */
  private Entity assignee;

  public MobilePropertiesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobilePropertiesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobilePropertiesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobilePropertiesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no template name use "MobilePropertiesList"; the ones without a
   * controller or parent pass null for it to the superclass.
   */
  public MobilePropertiesList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobilePropertiesList", templateParameters);
  }

  public MobilePropertiesList_HtmlTemplateComponent() {
    super(null, null, "MobilePropertiesList");
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Puts a default of false into "all", because later code casts this parameter to Boolean and
    // unboxes it, which would fail on null.
    if (this.getTemplateParameters().get("all") == null) {
      this.getTemplateParameters().put("all", false);
    }
    // The "issue" parameter must hold an Issue entity; its persistent class decides which custom
    // fields this issue exposes.
    accessibleFields = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity) this.getTemplateParameters().get("issue")));
    // The assignee field is looked up on the issue's project, not on the issue itself.
    assignee = IssueAssigneeService.getAssigneeField(AssociationSemantics.<Entity>getToOne(((Entity) this.getTemplateParameters().get("issue")), "project"));
    if (EntityOperations.equals(assignee, null)) {
      // With no assignee field, the accessible fields are used in their own order.
      fields = accessibleFields;
    } else {
      Iterable<Entity> assignees = QueryOperations.<Entity>singleton(assignee);
      // Moves the assignee field to the front with no duplicate: accessible [A, X, B, C] with
      // assignee X gives [X, A, B, C]. If X is not in the accessible list, it is still added, so
      // fields can be one longer than accessibleFields.
      fields = QueryOperations.<Entity>concat(assignees, QueryOperations.<Entity>exclude(accessibleFields, assignees));
    }
    if (!((Boolean) this.getTemplateParameters().get("all"))) {
      // Collapsed mode shows at most three fields; [X, A, B, C] becomes [X, A, B].
      fields = QueryOperations.<Entity>take(fields, 3);
      // More exists when accessibleFields has a fourth entry. With [A, X, B, C], skipping three
      // leaves [C], so hasMore is true.
      hasMore = !(QueryOperations.isEmpty(QueryOperations.<Entity>skip(accessibleFields, 3)));
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, with the labeled input name of "props" passed
    // as the default, and it is registered as the element to replace on refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, this component writes no markup of its own.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("props"));
    builderContext.append("\"");
    // Adds the template parameter attributes to the outer div, as is also done on the ul and the
    // button.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("propertyList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("propertyList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-ul m-prop-list\"");
    builderContext.append(" data-role=\"none\"");
    builderContext.append(" role=\"none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Iterates the fields prepared in onEnter, so onEnter must have run on this same component
    // before rendering.
    for (Entity field : ((MobilePropertiesList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).fields) {
      // In "all" mode each field name gets its own heading li above the value item; in collapsed
      // mode the name goes into a span inside the item instead.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"m-li m-bckgr m-bold m-top-corners\"");
        builderContext.append(">");
        // The field name is read from the field's "prototype" entity and HTML-escaped.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)));
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"m-li m-inset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"m-property-title\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      // Write-accessible fields get an editor child template; every other field is written as
      // escaped read-only text.
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(field)) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("cf", field);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // The field's own persistent class chooses which mobile editor template to use.
        String childTemplateName = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getEditorMobileTemplateName(field);
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child key is derived from the field. An existing child from the previous render
          // under that key is reused and only gets fresh parameters; otherwise a new child is
          // created.
          String childTemplateRefName = ParameterUtil.getParameterString("cf", field);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created standalone and has no parent or key.
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Script dependencies of the chosen editor template are registered with the builder
        // context.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent.setRefName("cf");
        // All editors share the ref name "cf" and are told apart by the field passed as call
        // parameter.
        childTemplateComponent.setCallParam(field);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registers the child under its template name with the current component, when there is
          // one.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child renders into the same builder context, so its markup ends up inside this li.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        // The read-only value is the field's presentation for this issue, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), field)));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The button is shown only when onEnter found fields beyond the first three.
    if (hasMore) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      // The button's cn attribute is the ref path of "showProperties", and its id follows the same
      // pattern as the div and the ul.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showProperties"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showProperties"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button m-button m-btn-decorator m-bottom-corners\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Show all");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script placed in the "__JAVASCRIPT_CONTENT__" block, which is separate from the HTML written
    // around it; it moves focus to the document body.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    {
      builderContext.appendIndent();
      builderContext.append("document.body.focus();");
      builderContext.appendNewLine();
    }
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (Entity field : ((MobilePropertiesList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).fields) {
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(field)) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("cf", field);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getEditorMobileTemplateName(field);
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateRefName = ParameterUtil.getParameterString("cf", field);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("cf");
        childTemplateComponent.setCallParam(field);
        // Builds the child's own component tree recursively in the same context.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

}
