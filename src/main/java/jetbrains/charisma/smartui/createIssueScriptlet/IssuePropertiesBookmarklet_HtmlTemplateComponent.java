/*
 * Renders a div holding one editor component for each custom field of the "issue" parameter that
 * is visible and not read-only. The before-render handler computes that field list from the issue
 * and its property visibility, and it must run before renderTemplate or doBuildComponentTree,
 * which both iterate the list. Each field's editor is chosen by the field's editor template name.
 * A child from an earlier build is reused when one exists under the call id derived from the
 * field; otherwise a new child is created. Both loops give each child the same parameters, ref
 * name and call param, so the two tree passes match.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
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

public class IssuePropertiesBookmarklet_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Last entry of accessibleCustomFields, set in the same handler that fills the list.
   */
  private Entity lastAccessibleCustomField;
  /**
   * Null until the before-render handler runs; both child loops dereference it, so they depend on
   * that handler having run first.
   */
  private List<Entity> accessibleCustomFields;

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateComponent owner, String templateName, Map<String, Object> templateParameters) {
    super(null, owner, templateName, templateParameters);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateComponent owner, String templateName) {
    super(null, owner, templateName);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateActionController templateController, String templateName, Map<String, Object> templateParameters) {
    super(templateController, null, templateName, templateParameters);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateActionController templateController, TemplateComponent owner, String templateName, Map<String, Object> templateParameters) {
    super(templateController, owner, templateName, templateParameters);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePropertiesBookmarklet", templateParameters);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent() {
    super(null, null, "IssuePropertiesBookmarklet");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Visibility entity for the issue, read by the filter below; it is final so the anonymous
        // filter can capture it.
        final Entity propertyVisibility = PropertyVisibilityImpl.edit((Entity) getTemplateParameters().get("issue"));

        // keep only visible, editable custom fields
        accessibleCustomFields = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) getTemplateParameters().get("issue"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // A field passes only if its prototype is visible under propertyVisibility and the
            // prototype's type is not a ReadOnlyFieldType, so read-only fields get no editor here.
            return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).isVisible(AssociationSemantics.<Entity>getToOne(it, "prototype"), propertyVisibility) && !((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(it, "prototype"))) instanceof ReadOnlyFieldType);

          }
        }).toListSequence();
        lastAccessibleCustomField = QueryOperations.<Entity>getLast(accessibleCustomFields);
      }
    };
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> bundle, TBuilderContext builderContext) {
    // The refresh id is derived from the labeled input name "props". If tryRenderHidden returns
    // true, nothing else is emitted.
    String refName = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"));
    this.setRefreshElementId(refName);
    if (this.tryRenderHidden(bundle, builderContext, refName)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's ref path for "props", alongside the id emitted
    // below.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("props"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    // checkId gives the element id, which is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"))));
    builderContext.append("\"");

    builderContext.append(" class=\"bm-properties\"");

    builderContext.append(">");

    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // Casts the current component to this class to read its precomputed list; one child editor is
    // emitted per accessible field, and none if the list is empty.
    for (Entity customField : ((IssuePropertiesBookmarklet_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).accessibleCustomFields) {
      builderContext.appendIndent();


      Map<String, Object> childParams = new StringHashMap<Object>();
      childParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childParams.put("cf", customField);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The editor component is picked per field, so fields of different types can render through
      // different templates.
      String componentName = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField);
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The call id combines "cf" with the field, so the same field maps to the same old child
        // across rebuilds. A found child keeps its instance and only receives the fresh
        // parameters.
        String childCallId = ParameterUtil.getParameterString("cf", customField);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childCallId);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(componentName, currentTemplateComponent, childCallId, childParams);
        } else {
          childTemplateComponent.setTemplateParameters(childParams);
        }
      } else {
        // Without a current component there is no parent or call id, so a fresh child is created
        // by name alone.
        childTemplateComponent = TemplateComponent.create(componentName);
        childTemplateComponent.setTemplateParameters(childParams);
      }
      // Registers scripts for the component named at run time, since its name is only known per
      // field.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, componentName);
      childTemplateComponent.setRefName("cf");
      childTemplateComponent.setCallParam(customField);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Attaches the child to the current component under the child's template name.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's HTML inline, inside the surrounding div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.appendNewLine();

    }
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the same children as renderTemplate without emitting HTML, script dependencies or child
   * registration. The parameters, ref name and call param must stay identical to that loop so both
   * passes agree on each child.
   */
  protected void doBuildComponentTree(Map<String, Object> bundle, TBuilderContext builderContext) {
    for (Entity customField : ((IssuePropertiesBookmarklet_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).accessibleCustomFields) {


      Map<String, Object> childParams = new StringHashMap<Object>();
      childParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childParams.put("cf", customField);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String componentName = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField);
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childCallId = ParameterUtil.getParameterString("cf", customField);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childCallId);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(componentName, currentTemplateComponent, childCallId, childParams);
        } else {
          childTemplateComponent.setTemplateParameters(childParams);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(componentName);
        childTemplateComponent.setTemplateParameters(childParams);
      }
      childTemplateComponent.setRefName("cf");
      childTemplateComponent.setCallParam(customField);
      // Builds the child's own subtree instead of rendering it.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
