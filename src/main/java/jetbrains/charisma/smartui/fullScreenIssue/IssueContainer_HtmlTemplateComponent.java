/*
 * Renders the HTML for a single issue in full-screen form and keeps a tree of child template
 * components in step with that markup. renderTemplate writes the markup straight into the
 * TBuilderContext. For each child it either reuses the instance kept from an earlier build under
 * the same name or creates a new one, registers it with the current component and renders it
 * inline. doBuildComponentTree makes the same choices without writing any markup, so the two
 * methods must stay in step. The edit flag is this component's only state of its own; it picks
 * between a toolbar-plus-editor layout and a read-only layout, and in read-only mode a script
 * wires several child widgets together on the client.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;

import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component whose default template name is "IssueContainer". Every child it creates is
 * handed the "issue" entity from this component's template parameters, and some children are also
 * handed callbacks taken from the same map. Those values are cast to their expected types when
 * read, so a parameter of the wrong type fails with ClassCastException at render time; a missing
 * one is passed on as null.
 */
public class IssueContainer_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Chooses the layout. When true, the toolbar and the in-place editor are produced and the
   * read-only panels are not. When false, the read-only panels, the toolbar inside its wrapper and
   * the client script are produced. It starts false, onEnter resets it to false, and append$Edit
   * or set$Edit turn it on. renderTemplate and doBuildComponentTree both read it, so it must hold
   * the same value in both passes for the registered children to match the rendered ones.
   */
  private boolean edit;

  /**
   * Creates this component as a named child of parentTemplateComponent with no action controller,
   * using the supplied parameter map as its template parameters.
   */
  public IssueContainer_HtmlTemplateComponent(final jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the child constructor above, but without an initial parameter map; parameters are
   * expected to be set later through setTemplateParameters.
   */
  public IssueContainer_HtmlTemplateComponent(final jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates a top-level instance bound to an action controller and with no parent component.
   */
  public IssueContainer_HtmlTemplateComponent(final jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * The most general form; it passes the action controller, the parent and the parameters all at
   * once to the base class.
   */
  public IssueContainer_HtmlTemplateComponent(final jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, final jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a parentless instance that uses the fixed template name "IssueContainer"; this has the
   * same shape as the fallback constructors this class calls on its own children when no current
   * component exists.
   */
  public IssueContainer_HtmlTemplateComponent(final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "IssueContainer", templateParameters);
  }

  /**
   * Creates a parentless instance with no parameters; callers must set the template parameters
   * before any rendering, because every render path reads "issue" from them.
   */
  public IssueContainer_HtmlTemplateComponent() {
    super(null, null, "IssueContainer");
  }

  /**
   * Fills the base class's executor field with an InheritTransactionExecutor rather than some
   * other executor type.
   */
  @Override
  protected void createExecutor() {
    executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  /**
   * Fluent setter for the edit flag that returns this for chaining. For example, new
   * IssueContainer_HtmlTemplateComponent(params).append$Edit(true) yields an instance that renders
   * the editor layout until onEnter next resets the flag.
   */
  public IssueContainer_HtmlTemplateComponent append$Edit(final boolean edit) {
    this.edit = edit;
    return this;
  }

  /**
   * Clears the edit flag each time the base class enters this component, so edit mode holds only
   * if something sets it again after entry.
   */
  @Override
  protected void onEnter() {
    edit = false;
  }

  /**
   * Writes this component's markup in document order. It first decides whether rendering is
   * hidden, then opens an outer element and the issueContainer element, and then emits either the
   * edit layout or the read-only layout. Both containers are closed at the end in either case.
   * Every increaseIndent call is matched by a decreaseIndent call before the method returns, so
   * the builder's indent level leaves the method where it entered.
   */
  @Override
  protected void renderTemplate(final java.util.Map<java.lang.String, java.lang.Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the "id" parameter together with the full labelled input name
    // of "issueContent". The same id is stored as the refresh element id and is checked in the
    // builder just below, so a refresh targets the element written here.
    String id = jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"));
    this.setRefreshElementId(id);
    // If the base class reports that it rendered a hidden form for this id, nothing else is
    // written: no containers, no children and no script.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Outer element: its cn attribute carries the reference path of "issueContent", and its id
    // comes from builderContext.checkId on the same labelled input name, passed through
    // HtmlStringUtil.html before being placed inside the quotes.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContent"));
    builderContext.append("\"");
    // Adds the attributes that carry the template parameters between the cn and id attributes of
    // the outer element.
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // In edit mode the toolbar is rendered here, before the issueContainer element opens, so it
    // sits outside that element. In read-only mode the toolbar is instead rendered inside the
    // ToolbarWrapper element further down.
    if (edit) {
      builderContext.appendIndent();
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // Each child gets a freshly built StringHashMap of parameters on every render, so values are
      // looked up anew from this component's own parameters each time rather than kept from a
      // previous render.
      childTemplateParameters.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("addFileAction", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      // A current component can be null. In that case no earlier child can be reused, so a
      // standalone toolbar is created with the no-argument constructor and given the parameters
      // directly, and it is not registered as a child.
      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        // Looks for a toolbar kept from an earlier build under the name "tb". If one is found,
        // only its parameters are replaced below; otherwise a new toolbar is constructed as a
        // child of the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "tb" is set on both reused and new instances; the other children below get
      // names the same way, and the script later finds children by these names ("ii", "it", "w",
      // "d").
      childTemplateComponent.setRefName("tb");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its own template name, which is "tb" for an instance
        // constructed here, so a later build's getOldChildTemplateComponent("tb") can find it.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup inline into the same builder at the current indent, before this
      // component continues writing.
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The class attribute is put together in pieces. For a resolved issue in edit mode it reads
    // "fsi issueContainer resolved editMode"; for an unresolved issue in read-only mode it reads
    // "fsi issueContainer  " with two trailing spaces, because the separating space is written
    // whether or not either word is present.
    builderContext.append(" class=\"fsi issueContainer ");
    // Gets the Issue persistent-class instance for the issue entity and asks it whether that same
    // entity is resolved; only a true result adds the "resolved" class.
    if (((IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ("Issue"))).isResolved((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append(" ");
    if (edit) {
      builderContext.append("editMode");
    }
    builderContext.append("\"");
    builderContext.append(" iid=\"");
    // The iid attribute holds the issue entity turned into a string by the "typeConvertManager"
    // bean and passed through HtmlStringUtil.html. The read-only script computes this same string
    // for the watch widget's argument.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // In edit mode the issueContainer element holds only the in-place editor child "ei"; none of
    // the read-only panels, the ToolbarWrapper element or the script are produced.
    if (edit) {
      builderContext.appendIndent();
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The editor receives the issue, the onEditFinish and onProjectChange callbacks passed
      // through from this component's parameters, and a constant hideProperties of true.
      childTemplateParameters.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("onEditFinish", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish")));
      childTemplateParameters.put("hideProperties", true);
      childTemplateParameters.put("onProjectChange", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ei";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // A new editor is constructed only when no editor named "ei" survives from an earlier
          // build; a reused one just receives the new parameter map.
          childTemplateComponent = new jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ei");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"fsi-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      // ToolbarWrapper gets the same cn/id treatment as the outer element but keyed on
      // "ToolbarWrapper". The script looks up its widget id directly on this component, not on a
      // child.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ToolbarWrapper"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ToolbarWrapper"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // Same toolbar parameters and reuse rules as in the edit branch, but here the toolbar is
      // rendered inside ToolbarWrapper and no newline is appended after it.
      childTemplateParameters.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("addFileAction", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("tb");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"fsi-details-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The watches child "w" is produced only when the current user, resolved through
      // CurrentUserResidence, is not a guest. doBuildComponentTree applies the same test, so
      // guests get neither the markup nor a registered "w" child.
      if (!(((UserImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.charisma.main.CurrentUserResidence.getResident(), ("User"))).isGuest(jetbrains.charisma.main.CurrentUserResidence.getResident()))) {
        builderContext.appendIndent();
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // Watches receives only the issue entity.
        childTemplateParameters1.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "w";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent();
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("w");
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        builderContext.appendNewLine();
      }
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The issue-id child "ii" is rendered for every user; the script later asks it for its
      // "iica" widget.
      childTemplateParameters1.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "ii";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("ii");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters2 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The title child "it" follows the issue id inside the details wrapper; the script later
      // asks it for its "issSum" widget.
      childTemplateParameters2.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "it";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("it");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      // Closes three elements in reverse order of opening: the details wrapper, then
      // ToolbarWrapper, then fsi-wrapper, each with one decreaseIndent.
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
      builderContext.appendIndent();
      // The fsiExtra element groups the votes, visibility and tags children, and it is closed
      // again after the tags panel.
      builderContext.append("<div");
      builderContext.append(" class=\"fsiExtra\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters3 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      childTemplateParameters3.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // Votes receives a voteChanged callback passed through from this component's parameters, so
      // callers of this component supply the reaction to a vote change.
      childTemplateParameters3.put("voteChanged", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "v";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent();
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("v");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters4 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The visibility child "iv" receives only the issue.
      childTemplateParameters4.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "iv";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 == null) {
          childTemplateComponent4 = new jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
        } else {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        }
      } else {
        childTemplateComponent4 = new jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent();
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
      childTemplateComponent4.setRefName("iv");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent9 != null) {
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
      builderContext.appendIndent();
      // This HTML comment is written into the page itself. It records that the tags panel is
      // refreshed without this parent template, so putting the panel under a condition here would
      // not be re-evaluated on its own refresh.
      builderContext.append("<!--DO NOT WRAP WITH &#39;IF&#39; - TAGS ARE REFRESHED WITHOUT PARENT TEMPLATE-->");
      builderContext.appendNewLine();
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters5 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      childTemplateParameters5.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // projectKey is the shortName of the filterProject linked from the current user's profile,
      // read with a default of null. It is computed separately in each pass, so a profile change
      // between the passes would hand the two passes different values.
      childTemplateParameters5.put("projectKey", ((String) com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((UserImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.charisma.main.CurrentUserResidence.getResident(), ("User"))).getUserProfile(jetbrains.charisma.main.CurrentUserResidence.getResident()), "filterProject"), "shortName", java.lang.String.class, null)));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent10 != null) {
        String childTemplateName = "tp";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 == null) {
          // The tags panel child "tp" follows the same reuse-or-create rule as every other child.
          childTemplateComponent5 = new jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
        } else {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        }
      } else {
        childTemplateComponent5 = new jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent();
        childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
      }
      childTemplateComponent5.setRefName("tp");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent11 != null) {
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
      // Closes fsiExtra; the links, attachments and description children are written after it,
      // outside fsiExtra but still inside issueContainer.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters6 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The link panel receives a constant FSI flag of true and the permittedLinkedIssues view
      // passed through unchanged from this component's parameters.
      childTemplateParameters6.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters6.put("FSI", true);
      childTemplateParameters6.put("permittedLinkedIssues", ((jetbrains.charisma.smartui.panel.links.IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent6;
      if (currentTemplateComponent12 != null) {
        String childTemplateName = "lp";
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent6 == null) {
          childTemplateComponent6 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
        } else {
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        }
      } else {
        childTemplateComponent6 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent();
        childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
      }
      childTemplateComponent6.setRefName("lp");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent13 != null) {
        currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters7 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The attachment panel receives a constant fullList of true and an attachmentUpdated
      // callback passed through from this component's parameters.
      childTemplateParameters7.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters7.put("fullList", true);
      childTemplateParameters7.put("attachmentUpdated", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent7;
      if (currentTemplateComponent14 != null) {
        String childTemplateName = "ap";
        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent7 == null) {
          childTemplateComponent7 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);
        } else {
          childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
        }
      } else {
        childTemplateComponent7 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent();
        childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
      }
      childTemplateComponent7.setRefName("ap");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent15 != null) {
        currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters8 = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The description child "d" is rendered last; the script asks it for its "description"
      // widget.
      childTemplateParameters8.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent8;
      if (currentTemplateComponent16 != null) {
        String childTemplateName = "d";
        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent8 == null) {
          childTemplateComponent8 = new jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);
        } else {
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
        }
      } else {
        childTemplateComponent8 = new jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent();
        childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
      }
      childTemplateComponent8.setRefName("d");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent17 != null) {
        currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The indent and newline just before this line go to the normal output. Everything between
      // startContentBlock and endContentBlock is written into the "__JAVASCRIPT_CONTENT__" block
      // instead of inline markup.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // Defers the wiring by 20 ms through window.setTimeout, so the code runs after the current
      // script turn instead of as soon as the block is evaluated.
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Writes a conditional whose test is decided on the server. For an issue with a non-empty
      // description blob it emits "var d = true ?cr.findGlobal("<id>", []) :null;", so d holds the
      // description widget. For an empty or missing description it emits "false", so d is null.
      // The widget id of "d" is looked up on the server in both cases.
      builderContext.append("var d = ");
      builderContext.append(java.lang.Boolean.toString(org.apache.commons.lang.StringUtils.isNotEmpty(com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.getBlobAsString(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))));
      builderContext.append(" ");
      builderContext.append("?cr.findGlobal(\"");
      // Finds the "d" child by its ref name and takes its "description" widget id, passed through
      // stringLiteral so it fits inside the double quotes of the generated call.
      builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "d"), "description"))));
      builderContext.append("\", []) ");
      builderContext.append(":null;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Calls FullScreenIssue.updateConfig with five arguments in this order: the issue-id widget,
      // the title widget, the watch widget, d, and the ToolbarWrapper widget. Changing the order
      // here requires the same change in the client function.
      builderContext.append("charisma.smartui.FullScreenIssue.updateConfig(");
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ii"), "iica"))));
      builderContext.append("\", []), ");
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "it"), "issSum"))));
      builderContext.append("\", []), ");
      builderContext.append("cr.findGlobal(\"");
      // The watch widget is looked up on child "w" even though that child is produced only for
      // non-guest users.
      builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "w"), "watch"))));
      // Unlike the other lookups, which pass an empty array, the watch lookup passes a one-element
      // array holding the issue string, the same value written into the iid attribute.
      builderContext.append("\", [\"");
      builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"]), ");
      builderContext.append("d, ");
      builderContext.append("cr.findGlobal(\"");
      // ToolbarWrapper is a widget of this component itself, so getWidget is called on the current
      // component rather than on a child found by name.
      builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ToolbarWrapper"))));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 20);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    // Closes the issueContainer element and then the outer element; both layouts reach this point,
    // so every open tag above has its close.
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
   * Rebuilds the child component tree without writing markup. It follows the same edit test, child
   * names, parameters and guest check as renderTemplate. Two things differ: with no current
   * component each child is made by its parameter-map constructor, and registration happens only
   * inside the non-null branch. Any child added to or removed from renderTemplate needs the
   * matching change here.
   */
  @Override
  protected void doBuildComponentTree(final java.util.Map<java.lang.String, java.lang.Object> rootMap, final TBuilderContext builderContext) {
    // The edit test appears twice in a row: the first block builds the toolbar, and the second
    // block builds either the editor or the whole read-only set. In edit mode the result is "tb"
    // then "ei", matching the render order.
    if (edit) {
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // The toolbar parameters match those used in renderTemplate, so a reused "tb" child ends up
      // with the same parameters in both passes.
      childTemplateParameters.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("addFileAction", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The reuse test is written the other way round from renderTemplate, but the result is the
        // same: an existing "tb" child keeps its instance and gets new parameters, otherwise a new
        // child is constructed.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration sits inside the non-null branch, so a child built with no current component
        // is never registered.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the toolbar is built from its parameter-map constructor;
        // renderTemplate instead uses the no-argument constructor and setTemplateParameters, which
        // reaches a comparable state by a different path.
        childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child, which builds its own subtree the same way.
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    if (edit) {
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // Editor parameters repeat renderTemplate's exactly, including hideProperties set to true.
      childTemplateParameters.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("onEditFinish", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish")));
      childTemplateParameters.put("hideProperties", true);
      childTemplateParameters.put("onProjectChange", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ei";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      // add components declaration
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap<Object>();
      // Read-only mode starts with the toolbar. The following braced blocks only scope each
      // child's local variables, so the names can repeat; they do not change the order or add
      // conditions.
      childTemplateParameters.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("addFileAction", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.fullScreenIssue.Toolbar_HtmlTemplateComponent(childTemplateParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      {
        // Same non-guest test as in renderTemplate, so "w" exists in the tree exactly when its
        // markup is written.
        if (!(((UserImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.charisma.main.CurrentUserResidence.getResident(), ("User"))).isGuest(jetbrains.charisma.main.CurrentUserResidence.getResident()))) {
          // add components declaration
          java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new jetbrains.exodus.core.util.StringHashMap<Object>();
          childTemplateParameters1.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            String childTemplateName = "w";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent(childTemplateParameters1);
          }
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // The issue-id child "ii" is built for every user, as in the render pass.
        childTemplateParameters1.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "ii";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent(childTemplateParameters1);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters2 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // Title child "it", with the issue as its only parameter.
        childTemplateParameters2.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "it";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent(childTemplateParameters2);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters3 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // Votes child "v", with the voteChanged callback passed through.
        childTemplateParameters3.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters3.put("voteChanged", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent3 != null) {
          String childTemplateName = "v";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 != null) {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          } else {
            childTemplateComponent3 = new jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
          }
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        } else {
          childTemplateComponent3 = new jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent(childTemplateParameters3);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters4 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // Visibility child "iv", with the issue as its only parameter.
        childTemplateParameters4.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent4;
        if (currentTemplateComponent4 != null) {
          String childTemplateName = "iv";
          childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent4 != null) {
            childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
          } else {
            childTemplateComponent4 = new jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
          }
          currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
        } else {
          childTemplateComponent4 = new jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent(childTemplateParameters4);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters5 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // projectKey is recomputed here from the current user's profile, in the same way as in the
        // render pass.
        childTemplateParameters5.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters5.put("projectKey", ((String) com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((UserImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.charisma.main.CurrentUserResidence.getResident(), ("User"))).getUserProfile(jetbrains.charisma.main.CurrentUserResidence.getResident()), "filterProject"), "shortName", java.lang.String.class, null)));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent5;
        if (currentTemplateComponent5 != null) {
          String childTemplateName = "tp";
          childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent5 != null) {
            childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
          } else {
            childTemplateComponent5 = new jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);
          }
          currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
        } else {
          childTemplateComponent5 = new jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent(childTemplateParameters5);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters6 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // Link panel child "lp", with FSI set to true and permittedLinkedIssues passed through.
        childTemplateParameters6.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters6.put("FSI", true);
        childTemplateParameters6.put("permittedLinkedIssues", ((jetbrains.charisma.smartui.panel.links.IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent6;
        if (currentTemplateComponent6 != null) {
          String childTemplateName = "lp";
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent6 != null) {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
          } else {
            childTemplateComponent6 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters6);
          }
          currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        } else {
          childTemplateComponent6 = new jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent(childTemplateParameters6);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters7 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // Attachment panel child "ap", with fullList set to true and attachmentUpdated passed
        // through.
        childTemplateParameters7.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters7.put("fullList", true);
        childTemplateParameters7.put("attachmentUpdated", ((jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent7;
        if (currentTemplateComponent7 != null) {
          String childTemplateName = "ap";
          childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent7 != null) {
            childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
          } else {
            childTemplateComponent7 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters7);
          }
          currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
        } else {
          childTemplateComponent7 = new jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent(childTemplateParameters7);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
      }
      {
        // add components declaration
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters8 = new jetbrains.exodus.core.util.StringHashMap<Object>();
        // Description child "d", the last child in both passes.
        childTemplateParameters8.put("issue", ((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent8;
        if (currentTemplateComponent8 != null) {
          String childTemplateName = "d";
          childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent8 != null) {
            childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
          } else {
            childTemplateComponent8 = new jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters8);
          }
          currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
        } else {
          childTemplateComponent8 = new jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent(childTemplateParameters8);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
      }
    }
  }

  /**
   * Null-tolerant static getter: it returns the flag of the given instance, or false when the
   * instance is null.
   */
  public static boolean get$Edit(jetbrains.charisma.smartui.fullScreenIssue.IssueContainer_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.edit;
    }
    return false;
  }

  /**
   * Null-tolerant static setter that returns the value it stored. For a null instance nothing is
   * stored and false is returned, so set$Edit(null, true) returns false; a caller cannot tell that
   * case from a successful set$Edit(x, false).
   */
  public static boolean set$Edit(jetbrains.charisma.smartui.fullScreenIssue.IssueContainer_HtmlTemplateComponent instance, final boolean value) {
    if (instance != null) {
      instance.edit = value;
      return value;
    }
    return false;
  }
}
