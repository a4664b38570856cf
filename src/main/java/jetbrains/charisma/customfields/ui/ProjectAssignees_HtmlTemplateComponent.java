/*
 * Builds the HTML panel for a project's assignee settings from the project entity given as
 * template parameter "p". onEnter looks up the project's "Assignee" custom field, falling back to
 * "Assignees", and keeps it in assigneeField only if its prototype's type is a UserFieldType.
 * renderTemplate writes two nested panel divs holding an AssigneeNote child and then either an
 * info note, when assigneeField is null, or a child template chosen by the field's bundle editor
 * and given "project" and "bundle". doBuildComponentTree creates the same children under the same
 * names without writing markup, so both methods depend on assigneeField, which only onEnter sets.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class ProjectAssignees_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The project's user-typed assignee custom field, or null when neither field name exists or the
   * found field's type is not a user type; null selects the info note and skips the editor child
   * in both build methods.
   */
  private Entity assigneeField;

  /**
   * Child form with no action controller, taking the name and parameters from the parent
   * component.
   */
  public ProjectAssignees_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(
      (TemplateActionController)null,
      parentTemplateComponent,
      templateName,
      templateParameters);
  }

  public ProjectAssignees_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
                                                 String templateName) {
    super(
      (TemplateActionController)null,
      parentTemplateComponent,
      templateName);
  }

  /**
   * Top-level form with an action controller and no parent component.
   */
  public ProjectAssignees_HtmlTemplateComponent(TemplateActionController templateActionController,
                                                 String templateName,
                                                 Map<String, Object> templateParameters) {
    super(
      templateActionController,
      (TemplateComponent)null,
      templateName,
      templateParameters);
  }

  public ProjectAssignees_HtmlTemplateComponent(TemplateActionController templateActionController,
                                                 TemplateComponent parentTemplateComponent,
                                                 String templateName,
                                                 Map<String, Object> templateParameters) {
    super(
      templateActionController,
      parentTemplateComponent,
      templateName,
      templateParameters);
  }

  /**
   * Standalone form that fixes the template name to "ProjectAssignees".
   */
  public ProjectAssignees_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(
      (TemplateActionController)null,
      (TemplateComponent)null,
      "ProjectAssignees",
      templateParameters);
  }

  /**
   * Same fixed name as the parameter form, but with no parameters supplied.
   */
  public ProjectAssignees_HtmlTemplateComponent() {
    super(
      (TemplateActionController)null,
      (TemplateComponent)null,
      "ProjectAssignees");
  }

  /**
   * Gives this component a PerRequestTransactionExecutor as its executor in place of any default.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void onEnter() {
    // Casts "p" to a Project entity, wraps it in its ProjectImpl persistent class and asks for the
    // custom field named "Assignee"; the entity is passed again because the persistent-class
    // methods take it explicitly.
    Entity assignee = ((ProjectImpl)DnqUtils.getPersistentClassInstance(((Entity)this.getTemplateParameters().get("p")), "Project")).getProjectCustomField("Assignee", ((Entity)this.getTemplateParameters().get("p")));
    // Only when no "Assignee" field exists is the plural name tried.
    if (EntityOperations.equals(assignee, null)) {
      assignee = ((ProjectImpl)DnqUtils.getPersistentClassInstance(((Entity)this.getTemplateParameters().get("p")), "Project")).getProjectCustomField("Assignees", ((Entity)this.getTemplateParameters().get("p")));
    }
    // A found field is kept only if its prototype's type is a UserFieldType; an "Assignee" field
    // of another type gives null without trying "Assignees", so the page shows the missing-field
    // note although a field exists.
    this.assigneeField = (!(EntityOperations.equals(assignee, null)) && ((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(assignee, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(assignee, "prototype"))) instanceof UserFieldType) ? assignee : null);
  }

  /**
   * Writes the panel markup into builderContext, increasing indent twice on open and decreasing it
   * twice on close so nesting stays balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap,
                                 final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // AssigneeNote is always built, with an empty parameter map, whatever assigneeField holds.
      Map<String, Object> templateParameters = new StringHashMap();
      TemplateComponent childTemplateComponent;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String templateName = "AssigneeNote";
        // A child of the same name from a previous build is reused and only given the new
        // parameters, so its component state carries over between renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AssigneeNote_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        // With no current component the child is created standalone and gets its parameters
        // afterwards.
        childTemplateComponent = new AssigneeNote_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(templateParameters);
      }
      childTemplateComponent.setRefName("AssigneeNote");

      // The current component is read again and the child is registered under its template name
      // before building, so later builds can find it by that name.
      parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Writes the child's markup into the same builder at the current indent.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    // Appending an empty string here just emits a blank indented line between the note and the
    // body.
    builderContext.append("");
    builderContext.appendNewLine();
    // Null means onEnter found no usable user field.
    if (EntityOperations.equals(assigneeField, null)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p");
      // Fixed message text; the quotes are HTML-escaped because the string is written straight
      // into the markup.
      builderContext.append(">There is no &quot;Assignee&quot; field of type user in this project. It must have been deleted, renamed or detached</p>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      {
        Map<String, Object> templateParameters = new StringHashMap();

        // "project" is read from the builder's current component parameters, not from this
        // instance's map directly.
        templateParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
        // "bundle" is the bundle of the assignee project field, looked up through its
        // ProjectCustomField persistent class.
        templateParameters.put("bundle", ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
        TemplateComponent childTemplateComponent;
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // The child's template is chosen at run time: the bundle's editor name is used as the
        // alias passed to TemplateComponent.create.
        String alias = ((BundleImpl)DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "Bundle")).getEditor(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
        if (parentTemplateComponent != null) {
          String templateName = "assigneesPanel";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (childTemplateComponent == null) {
            // Creates the editor component by alias, registered under the fixed name
            // "assigneesPanel" so a later render can reuse it.
            childTemplateComponent = TemplateComponent.create(alias, parentTemplateComponent, templateName, templateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(templateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(alias);
          childTemplateComponent.setTemplateParameters(templateParameters);
        }
        // Because the template is picked dynamically, its script dependencies are added for that
        // alias.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, alias);
        childTemplateComponent.setRefName("assigneesPanel");

        parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // Ends the line opened by the appendIndent before this block.
      builderContext.appendNewLine();
    }
    // Closes the content div, then the outer panel div, undoing the two indent increases from the
    // start.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree with the same children and names as renderTemplate but writes no
   * markup; it must keep the same child names and parameters so render can reuse these components.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap,
                                       final TBuilderContext builderContext) {
    Map<String, Object> templateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    String templateName;

    if (parentTemplateComponent != null) {
      templateName = "AssigneeNote";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        // An existing AssigneeNote child keeps its instance and only receives the fresh empty
        // parameters.
        childTemplateComponent.setTemplateParameters(templateParameters);
      } else {
        childTemplateComponent = new AssigneeNote_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
      }
      // In this method the child is registered with the parent only in the branch that has one.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AssigneeNote_HtmlTemplateComponent(templateParameters);
    }
    // Recurses into the note child to build its own subtree.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // Mirrors the else branch of renderTemplate: the editor child exists only when a user assignee
    // field was found.
    if (!(EntityOperations.equals(assigneeField, null))) {
      Map<String, Object> templateParameters2 = new StringHashMap();

      templateParameters2.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
      templateParameters2.put("bundle", ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
      TemplateComponent childTemplateComponent2;
      TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      // Despite its name, templateName2 is the bundle's editor alias, and it picks which template
      // class create builds.
      String templateName2 = ((BundleImpl)DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "Bundle")).getEditor(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
      if (parentTemplateComponent2 != null) {
        String templateName3 = "assigneesPanel";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(templateName3);
        if (childTemplateComponent2 == null) {
          // The fixed name "assigneesPanel" is the lookup key that renderTemplate uses to find
          // this component again.
          childTemplateComponent2 = TemplateComponent.create(templateName2, parentTemplateComponent2, templateName3, templateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(templateParameters2);
        }
      } else {
        childTemplateComponent2 = TemplateComponent.create(templateName2);
        childTemplateComponent2.setTemplateParameters(templateParameters2);
      }
      childTemplateComponent2.setRefName("assigneesPanel");
      // Builds the editor child's subtree; it needs the "project" and "bundle" parameters set
      // above.
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }
}
