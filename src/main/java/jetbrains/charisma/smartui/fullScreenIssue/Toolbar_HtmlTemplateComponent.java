/*
 * Renders the top toolbar of a full-screen issue view as HTML into the builder context. The
 * toolbar is an outer div holding a right-hand group of Edit, Delete and Print links, followed by
 * a second div that may host a commands toolbar child component. Edit and Delete appear only when
 * the entity in the "issue" template parameter allows the UPDATE or DELETE operation; Print is
 * always written. The child, named "c", is added only when the current user passes
 * hasAccessToCommands, and it receives the "addFileAction" template parameter. renderTemplate
 * writes the markup and builds the child while rendering, and doBuildComponentTree builds the same
 * child into the component tree without writing markup; both reuse an earlier child found under
 * the name "c".
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Toolbar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors that take a controller or a parent pass null for the other to the superclass;
   * those given only parameters, or nothing, use the fixed template name "Toolbar".
   */
  public Toolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Toolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Toolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Toolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Toolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Toolbar", templateParameters);
  }

  public Toolbar_HtmlTemplateComponent() {
    super(null, null, "Toolbar");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The id is resolved and registered as the refresh element id before the hidden check, so it
    // is set even when tryRenderHidden returns true and nothing else is written.
    id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method returns at once, so none of the toolbar markup
    // below and no commands child is produced on this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute holds the reference path of the "topToolbar" label, the same label the id
    // below is built from, so both attributes point at one labeled element.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The checked id is HTML-escaped before it goes between the attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here is paired with a decreaseIndent before the matching closing tag
    // (this one at the final outer </div>); adding nesting without keeping them paired misindents
    // every later line.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The issue entity is read from the template parameters and wrapped as an IssueImpl; the Edit
    // item and its trailing separator sit inside this branch, so neither appears when UPDATE is
    // not allowed.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\" title=\"");
      // The tooltip joins "Edit issue (" with the presentation of the "EditIssue" keystroke from
      // the keyContainer bean, then escapes it; a presentation of Alt+E gives the title Edit issue
      // (Alt+E).
      builderContext.append(HtmlStringUtil.html("Edit issue (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation() + ")"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueLink"))));
      builderContext.append("\"");
      builderContext.append(" class=\"edit\"");
      // The javascript:void(0) href keeps a click from navigating anywhere.
      builderContext.append(" href=\"javascript:void(0)\">Edit</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
      builderContext.appendNewLine();
    }
    // Same pattern as Edit, gated on DELETE, so a user may see Delete without Edit or the reverse;
    // its separator is also written only inside the branch.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.DELETE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\" title=\"");
      builderContext.append(HtmlStringUtil.html("Delete issue"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteIssueLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteIssueLink"))));
      builderContext.append("\"");
      builderContext.append(" class=\"deleteButton\"");
      builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
      builderContext.appendNewLine();
    }
    // Print has no permission check and is always written; its link text is a non-breaking space,
    // so the title is its only text label.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\" title=\"");
    builderContext.append(HtmlStringUtil.html("Print issue"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"print\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // This decrease balances the one after the right-hand group opened; the group closes here
    // before the commands area starts.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The commands container div is written whether or not the user has command access, so it may
    // be empty.
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Access is checked for the current resident user wrapped as a UserImpl; doBuildComponentTree
    // uses this same test, so the child exists in the tree only when it is also rendered.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      // The child gets a fresh map holding only addFileAction; the cast throws ClassCastException
      // if the parameter holds another type, while a null value passes through the cast.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child left from an earlier build under "c" is reused and given
      // the new parameters, otherwise a new one is created under this parent; with no current
      // component a parentless child is created and given the parameters.
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "c" is set on every path, whether the child was reused or new.
      childTemplateComponent.setRefName("c");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its own template name, which for a reused component is the
        // name it already carries.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child's markup is written at the current indent, inside the commands div, before that
      // div is closed.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same "c" child as renderTemplate under the same access test, without producing
    // any markup.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here registration happens only inside the non-null branch, and no ref name is set on the
        // child.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the child is created through the parameters-only constructor
        // and is registered nowhere.
        childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the child builds its own subtree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

}
