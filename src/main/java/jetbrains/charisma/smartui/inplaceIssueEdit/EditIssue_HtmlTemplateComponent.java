/*
 * Renders and drives an in-place issue edit form. The form is a container div holding an issue id
 * or a clear-draft control (chosen by whether the issue is a draft), the text editor child "eit",
 * link, tag and attachment panels, an optional properties panel with its keyboard script, Submit
 * and Close buttons, and a preview child "ip". Handlers registered in initEventHandlers answer
 * button clicks, project changes and client method calls by refreshing children or by calling
 * submit, cancel and saveSummaryAndDescription. While properties are shown, an entity listener on
 * the issue feeds changes made by the current user back into the form. Transactional methods join
 * the thread's session when it belongs to the executor, and otherwise open and close their own.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.IssueProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "EditIssue". Its template parameters carry the issue entity under
 * "issue", a Boolean "hideProperties", the "onEditFinish" callback called by submit and cancel,
 * and an optional "onProjectChange" callback. Children are looked up by the ref names given during
 * rendering: ii, cd, eit, lp, tp, atch, props and ip.
 */
public class EditIssue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent they pass to the base
   * class. None of them initialises the fields below, which are filled in by onEnter and the
   * before-render handler.
   */
  public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditIssue_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public EditIssue_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone variants with neither controller nor parent use the fixed template name
   * "EditIssue".
   */
  public EditIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssue", templateParameters);
  }

  public EditIssue_HtmlTemplateComponent() {
    super(null, null, "EditIssue");
  }

  /**
   * Created in onEnter only when properties are shown, and null otherwise. stopListener checks for
   * null before removing it. submit pauses and restarts it so that the form's own apply does not
   * feed back into the form.
   */
  private IEntityListener listener;
  /**
   * Set by the before-render handler from the issue's issueLinks2 association. renderTemplate
   * reads it to choose the class of the wrapper around the link panel.
   */
  private boolean hasLinks;
  /**
   * Set by the before-render handler from IssueImpl.hasTags. It selects the class of the wrapper
   * around the tags panel, in the same way hasLinks does for links.
   */
  private boolean hasTags;

  /**
   * Registers the render hook, the widget event handlers and the client method-call handlers.
   * Children are reached through getChildrenTemplateComponents by the ref names that
   * renderTemplate and doBuildComponentTree assign, so renaming a child in only one place makes
   * these lookups return null.
   */
  protected void initEventHandlers() {
    // Runs before each render, so the link and tag wrappers reflect the issue's current
    // associations rather than values left from an earlier render or from the last event.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        EditIssue_HtmlTemplateComponent.this.hasTags = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).hasTags(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        // hasLinks is true when the issueLinks2 to-many association, typed as IssueLink, holds at
        // least one element. With zero links the wrapper gets the hidden class.
        EditIssue_HtmlTemplateComponent.this.hasLinks = !QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "issueLinks2")));
      }
    };

    // The clear button is a widget of child "cd", which renderTemplate creates only for draft
    // issues, so the event name is taken from that child. The handler clears the current user's
    // draft, empties the editor fields and re-renders every panel.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cd").getWidget("clearButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).clearDraft(CurrentUserResidence.getResident());
        // The summary and description kept on the editor child are set to null before the refresh
        // below, so the re-rendered editor does not show the old text again.
        EditIssueText_HtmlTemplateComponent.set$Summary(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")), null);
        EditIssueText_HtmlTemplateComponent.set$Description(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")), null);
        // Each refresh is queued with addCommandResponseSafe, so the client re-renders the editor,
        // link, tag and attachment panels from the cleared draft in one response.
        Widget.addCommandResponseSafe(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")), HtmlTemplate.refresh(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit"))));
        Widget.addCommandResponseSafe(((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("lp")), HtmlTemplate.refresh(((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("lp"))));
        Widget.addCommandResponseSafe(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("tp")), HtmlTemplate.refresh(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("tp"))));
        Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("atch"))));
        // onEnter has already put a Boolean into hideProperties, so this unboxing has a value. The
        // properties panel is refreshed only when it exists.
        if (!((Boolean) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("hideProperties"))) {
          EditIssue_HtmlTemplateComponent.this.updateProperties();
        }
        ((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip")).refresh("", "");
        // After the preview is reset with empty summary and description, the clear control itself
        // is refreshed last, so its state reflects the cleared draft.
        Widget.addCommandResponseSafe(((ClearDraft_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("cd")), HtmlTemplate.refresh(((ClearDraft_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("cd"))));
      }
    }));
    // Close and Submit clicks call the same cancel and submit methods that the client method-call
    // handlers further down use, so both routes share one transaction and callback path.
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssue_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssue_HtmlTemplateComponent.this.submit();
      }
    }));

    // Fires when the project selector inside the text editor changes. The chosen project is read
    // as an Entity from the labeled input value of the source widget.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "eit").getWidget("project").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Moves the issue into the chosen project through the issues/project aggregation, then
        // commits intermediately, so the refreshes that follow in this handler run against the
        // stored project.
        AggregationAssociationSemantics.setManyToOne(ControllerOperations.<Entity>getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class), "issues", "project", ((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Recomputes property visibility for the new project. updateProperties does nothing when
        // there is no props child, for example when hideProperties is true.
        EditIssue_HtmlTemplateComponent.this.updateProperties();
        Widget.addCommandResponseSafe(((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip")), HtmlTemplate.refresh(((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip"))));
        Widget.addCommandResponseSafe(((IssueId_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ii")), HtmlTemplate.refresh(((IssueId_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ii"))));
        // onProjectChange is optional. When it is supplied, it is invoked with true after the
        // preview and id panels have been queued for refresh.
        if ((_FunctionTypes._void_P1_E0) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("onProjectChange") != null) {
          ((_FunctionTypes._void_P1_E0) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("onProjectChange")).invoke(true);
        }
        // For users other than guests, the issue's permittedGroup is set to null and the
        // visibility widget "iv", nested inside the editor child, is refreshed. Guests skip both
        // steps, so their issue keeps its group.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
          UndirectedAssociationSemantics.setManyToOne(null, "securedIssues", "permittedGroup", ((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
          Widget.addCommandResponseSafe(((Visibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit"))).get("iv")), HtmlTemplate.refresh(((Visibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit"))).get("iv"))));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the project-change handler: the handler runs only when the issue is accessible
      // for the UPDATE operation, as decided by IssueImpl.isAccessible.
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
      }
    }));

    // Method-call handlers are keyed by event paths built from MethodNames. The submit path is the
    // same one the generated keyboard script calls through Webr.Event.callMethod.
    addEventHandler(new TemplateEventHandler(getEventPath(MethodNames.METHODCALL_SUBMIT_CALL)) {
      public void handle() {
        EditIssue_HtmlTemplateComponent.this.submit();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath(MethodNames.METHODCALL_CANCEL_CALL)) {
      public void handle() {
        EditIssue_HtmlTemplateComponent.this.cancel();
      }
    });

    // Summary and description arrive as the string event parameters __param__summary and
    // __param__description and are passed straight to saveSummaryAndDescription.
    addEventHandler(new TemplateEventHandler(getEventPath(MethodNames.METHODCALL_SAVESUMMARYANDDESCRIPTION_CALL)) {
      public void handle() {
        EditIssue_HtmlTemplateComponent.this.saveSummaryAndDescription(ControllerOperations.<String>getEventParameter("__param__summary", String.class), ControllerOperations.<String>getEventParameter("__param__description", String.class));
      }
    });
  }

  /**
   * Every transactional method below reads this executor. Its session is compared with the
   * thread's session to decide whether a method joins an existing transaction or opens its own
   * through prolog.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Defaults a missing hideProperties to false, so the Boolean unboxing in handlers and rendering
   * always finds a value. The listener is created and registered only when properties are visible,
   * which leaves listener null otherwise.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hideProperties") == null) {
      getTemplateParameters().put("hideProperties", false);
    }
    if (!((Boolean) getTemplateParameters().get("hideProperties"))) {
      listener = createListener();
      startListener();
    }
  }

  /**
   * Removes the listener first. The finally block runs the base teardown even if removal throws,
   * so the component is destroyed either way.
   */
  protected void onDestroy() {
    try {
      stopListener();
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the form markup. Along the way it creates or reuses each child with fresh parameters,
   * registers it under its ref name and builds it into the output at that point. The children,
   * their conditions and their order match doBuildComponentTree.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The resolved id is set as the refresh element id before anything is written, and the same
    // value is handed to tryRenderHidden.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue-edit-container"));
    setRefreshElementId(id);

    // When tryRenderHidden returns true, no form markup is written by this method.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issue-edit-container"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue-edit-container"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"form\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A saved issue shows its id through child "ii", while a draft shows the clear-draft control
    // "cd" instead. Only one of the two is created per render, which is why the clear-button
    // handler can only fire for drafts.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.appendIndent();
      // Every child uses the same pattern. The component left from the previous build under the
      // same name is reused when one is returned, otherwise a new one is built for this parent.
      // Fresh parameters are set, the ref name is set, the child is registered with the current
      // component, and then it is built into the output.
      Map<String, Object> iiParameters = new StringHashMap();
      iiParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent iiParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent iiComponent;
      if (iiParent != null) {
        String childTemplateName = "ii";
        iiComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (iiComponent == null) {
          iiComponent = new IssueId_HtmlTemplateComponent(iiParent, childTemplateName, iiParameters);
        } else {
          iiComponent.setTemplateParameters(iiParameters);
        }
      } else {
        // Without a current component, the child is created standalone and receives its parameters
        // afterwards. It is also not registered anywhere, because the container checked below is
        // null as well.
        iiComponent = new IssueId_HtmlTemplateComponent();
        iiComponent.setTemplateParameters(iiParameters);
      }
      iiComponent.setRefName("ii");
      TemplateComponent iiContainer = builderContext.getCurrentTemplateComponent();
      if (iiContainer != null) {
        iiContainer.addChildTemplateComponent(iiComponent.getTemplateName(), iiComponent);
      }
      // buildTemplateComponent writes the child's markup into the same builder at the current
      // indent, so its output sits inside this form's div.
      TemplateComponent.buildTemplateComponent(iiComponent, builderContext);
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      Map<String, Object> cdParameters = new StringHashMap();
      cdParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent cdParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent cdComponent;
      if (cdParent != null) {
        String childTemplateName = "cd";
        cdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (cdComponent == null) {
          cdComponent = new ClearDraft_HtmlTemplateComponent(cdParent, childTemplateName, cdParameters);
        } else {
          cdComponent.setTemplateParameters(cdParameters);
        }
      } else {
        cdComponent = new ClearDraft_HtmlTemplateComponent();
        cdComponent.setTemplateParameters(cdParameters);
      }
      cdComponent.setRefName("cd");
      TemplateComponent cdContainer = builderContext.getCurrentTemplateComponent();
      if (cdContainer != null) {
        cdContainer.addChildTemplateComponent(cdComponent.getTemplateName(), cdComponent);
      }
      TemplateComponent.buildTemplateComponent(cdComponent, builderContext);
      builderContext.appendNewLine();
    }
    // The text editor child is always built. Handlers, the listener and saveSummaryAndDescription
    // read and write its summary and description through the static get$ and set$ accessors.
    Map<String, Object> eitParameters = new StringHashMap();
    eitParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent eitParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent eitComponent;
    if (eitParent != null) {
      String childTemplateName = "eit";
      eitComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (eitComponent == null) {
        eitComponent = new EditIssueText_HtmlTemplateComponent(eitParent, childTemplateName, eitParameters);
      } else {
        eitComponent.setTemplateParameters(eitParameters);
      }
    } else {
      eitComponent = new EditIssueText_HtmlTemplateComponent();
      eitComponent.setTemplateParameters(eitParameters);
    }
    eitComponent.setRefName("eit");
    TemplateComponent eitContainer = builderContext.getCurrentTemplateComponent();
    if (eitContainer != null) {
      eitContainer.addChildTemplateComponent(eitComponent.getTemplateName(), eitComponent);
    }
    TemplateComponent.buildTemplateComponent(eitComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    // The link wrapper's class comes from hasLinks. When it is true the class is "edit-mode-r "
    // with a trailing space, and when it is false it is " hidden" with a leading space, because
    // the separating space is written in both cases.
    if (((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLinks) {
      builderContext.append("edit-mode-r");
    }
    builderContext.append(" ");
    if (!(((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLinks)) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> lpParameters = new StringHashMap();
    lpParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent lpParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent lpComponent;
    if (lpParent != null) {
      String childTemplateName = "lp";
      lpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (lpComponent == null) {
        lpComponent = new LinkPanel_HtmlTemplateComponent(lpParent, childTemplateName, lpParameters);
      } else {
        lpComponent.setTemplateParameters(lpParameters);
      }
    } else {
      lpComponent = new LinkPanel_HtmlTemplateComponent();
      lpComponent.setTemplateParameters(lpParameters);
    }
    lpComponent.setRefName("lp");
    TemplateComponent lpContainer = builderContext.getCurrentTemplateComponent();
    if (lpContainer != null) {
      lpContainer.addChildTemplateComponent(lpComponent.getTemplateName(), lpComponent);
    }
    TemplateComponent.buildTemplateComponent(lpComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    // Same rule as the link wrapper, driven by hasTags: "edit-mode-r " when the issue has tags, "
    // hidden" when it has none.
    if (((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasTags) {
      builderContext.append("edit-mode-r");
    }
    builderContext.append(" ");
    if (!(((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasTags)) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> tpParameters = new StringHashMap();
    tpParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // projectKey for the tags panel is the shortName of the filterProject linked from the current
    // user's profile. It is computed again on every render.
    tpParameters.put("projectKey", ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterProject"), "shortName", String.class, null)));
    TemplateComponent tpParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent tpComponent;
    if (tpParent != null) {
      String childTemplateName = "tp";
      tpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (tpComponent == null) {
        tpComponent = new TagsPanel_HtmlTemplateComponent(tpParent, childTemplateName, tpParameters);
      } else {
        tpComponent.setTemplateParameters(tpParameters);
      }
    } else {
      tpComponent = new TagsPanel_HtmlTemplateComponent();
      tpComponent.setTemplateParameters(tpParameters);
    }
    tpComponent.setRefName("tp");
    TemplateComponent tpContainer = builderContext.getCurrentTemplateComponent();
    if (tpContainer != null) {
      tpContainer.addChildTemplateComponent(tpComponent.getTemplateName(), tpComponent);
    }
    TemplateComponent.buildTemplateComponent(tpComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    // Unlike links and tags, the attachment wrapper is never hidden and always carries
    // edit-mode-r.
    builderContext.append(" class=\"edit-mode-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> atchParameters = new StringHashMap();
    atchParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // fullList is passed as true to the attachment panel here and in doBuildComponentTree.
    atchParameters.put("fullList", true);
    TemplateComponent atchParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent atchComponent;
    if (atchParent != null) {
      String childTemplateName = "atch";
      atchComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (atchComponent == null) {
        atchComponent = new AttachmentPanel_HtmlTemplateComponent(atchParent, childTemplateName, atchParameters);
      } else {
        atchComponent.setTemplateParameters(atchParameters);
      }
    } else {
      atchComponent = new AttachmentPanel_HtmlTemplateComponent();
      atchComponent.setTemplateParameters(atchParameters);
    }
    atchComponent.setRefName("atch");
    TemplateComponent atchContainer = builderContext.getCurrentTemplateComponent();
    if (atchContainer != null) {
      atchContainer.addChildTemplateComponent(atchComponent.getTemplateName(), atchComponent);
    }
    TemplateComponent.buildTemplateComponent(atchComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The properties panel and its keyboard script are produced only when hideProperties is false.
    // When it is true there is no props child, and updateProperties becomes a no-op.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProperties"))) {
      Map<String, Object> propsParameters = new StringHashMap();
      propsParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // propertyVisibility is computed in edit mode from the issue. updateProperties later
      // replaces this same parameter on the existing props child instead of rebuilding the child.
      propsParameters.put("propertyVisibility", PropertyVisibilityImpl.edit(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      propsParameters.put("editMode", true);
      TemplateComponent propsParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent propsComponent;
      if (propsParent != null) {
        String childTemplateName = "props";
        propsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (propsComponent == null) {
          propsComponent = new IssueProperties_HtmlTemplateComponent(propsParent, childTemplateName, propsParameters);
        } else {
          propsComponent.setTemplateParameters(propsParameters);
        }
      } else {
        propsComponent = new IssueProperties_HtmlTemplateComponent();
        propsComponent.setTemplateParameters(propsParameters);
      }
      propsComponent.setRefName("props");
      TemplateComponent propsContainer = builderContext.getCurrentTemplateComponent();
      if (propsContainer != null) {
        propsContainer.addChildTemplateComponent(propsComponent.getTemplateName(), propsComponent);
      }
      TemplateComponent.buildTemplateComponent(propsComponent, builderContext);
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the __JAVASCRIPT_CONTENT__ block rather than the markup. It
      // initialises the property selector for this form's container with three callbacks.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.PropertySelector.getInstance().init(\"");
      builderContext.append(ParameterUtil.getParameterString("ip", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\", cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral((Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issue-edit-container")))));
      builderContext.append("\", []).id, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // First callback: after 100 ms it focuses the description field of the editor child. Its
      // widget id is resolved on the server and escaped into a string literal.
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "description"))));
      builderContext.append("\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 100);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Second callback: after 100 ms it focuses the submit button. The issue's string form is
      // passed as the extra argument to findGlobal, matching the issue passed to that button's id
      // check.
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submitButton"))));
      builderContext.append("\", [\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"]).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 100);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, function (e) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Third callback: on a key event matching the SubmitIssueEdit shortcut it calls the server
      // submit method with preventDoubleSubmit and returns false. Any other key falls through and
      // returns nothing.
      builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"SubmitIssueEdit\"])) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // This event path is built from the same constant that registers the submit handler in
      // initEventHandlers, so the two stay paired.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath(MethodNames.METHODCALL_SUBMIT_CALL)));
      builderContext.append("\", {}, {preventDoubleSubmit: true});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("return false;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();
    // Submit and Close are anchors with javascript:void(0) hrefs. Their clicks reach the server
    // through the submitButton and cancelButton widget handlers, identified by the cn ref path.
    builderContext.append("<ul class=\"buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
    builderContext.append("\"");
    // p0 carries the issue converted to a string by the typeConvertManager bean, HTML-escaped. The
    // id check receives the issue as well.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip shows the key presentation of the SubmitIssueEdit shortcut, the same shortcut
    // the generated script tests for.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"submit-btn\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Submit");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The Close button's tooltip shows the CancelEdit shortcut. Clicking it calls cancel, which
    // reports onEditFinish with false.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CancelEdit").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"btn\"");
    builderContext.append(" href=\"javascript:void(0)\">Close</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The preview starts from the issue's stored summary and description blob, read at render
    // time. Later edits reach it through refresh calls, not through these parameters.
    Map<String, Object> ipParameters = new StringHashMap();
    ipParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    ipParameters.put("description", PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"));
    ipParameters.put("summary", ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)));
    TemplateComponent ipParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent ipComponent;
    if (ipParent != null) {
      String childTemplateName = "ip";
      ipComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (ipComponent == null) {
        ipComponent = new IssuePreview_HtmlTemplateComponent(ipParent, childTemplateName, ipParameters);
      } else {
        ipComponent.setTemplateParameters(ipParameters);
      }
    } else {
      ipComponent = new IssuePreview_HtmlTemplateComponent();
      ipComponent.setTemplateParameters(ipParameters);
    }
    ipComponent.setRefName("ip");
    TemplateComponent ipContainer = builderContext.getCurrentTemplateComponent();
    if (ipContainer != null) {
      ipContainer.addChildTemplateComponent(ipComponent.getTemplateName(), ipComponent);
    }
    TemplateComponent.buildTemplateComponent(ipComponent, builderContext);
    // Closes the form div and then the outer container opened at the start of this method. The
    // preview sits inside the container but outside the form.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing output, under the same conditions
   * and in the same order. Here a reused old child is checked first, new children use the
   * parameter-taking constructors, and registration goes directly on the parent.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Same draft test as in rendering, so the tree holds "ii" for saved issues and "cd" for
    // drafts, exactly as the markup does.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      Map<String, Object> iiParameters = new StringHashMap();
      iiParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent iiParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent iiComponent;
      if (iiParent != null) {
        String childTemplateName = "ii";
        iiComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (iiComponent != null) {
          iiComponent.setTemplateParameters(iiParameters);
        } else {
          iiComponent = new IssueId_HtmlTemplateComponent(iiParent, childTemplateName, iiParameters);
        }
        iiParent.addChildTemplateComponent(iiComponent.getTemplateName(), iiComponent);
      } else {
        // Without a parent, the child is built standalone from its parameters and is not
        // registered.
        iiComponent = new IssueId_HtmlTemplateComponent(iiParameters);
      }
      TemplateComponent.buildComponentTree(iiComponent, builderContext);
    } else {
      Map<String, Object> cdParameters = new StringHashMap();
      cdParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent cdParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent cdComponent;
      if (cdParent != null) {
        String childTemplateName = "cd";
        cdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (cdComponent != null) {
          cdComponent.setTemplateParameters(cdParameters);
        } else {
          cdComponent = new ClearDraft_HtmlTemplateComponent(cdParent, childTemplateName, cdParameters);
        }
        cdParent.addChildTemplateComponent(cdComponent.getTemplateName(), cdComponent);
      } else {
        cdComponent = new ClearDraft_HtmlTemplateComponent(cdParameters);
      }
      TemplateComponent.buildComponentTree(cdComponent, builderContext);
    }
    Map<String, Object> eitParameters = new StringHashMap();
    eitParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent eitParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent eitComponent;
    if (eitParent != null) {
      String childTemplateName = "eit";
      eitComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (eitComponent != null) {
        eitComponent.setTemplateParameters(eitParameters);
      } else {
        eitComponent = new EditIssueText_HtmlTemplateComponent(eitParent, childTemplateName, eitParameters);
      }
      eitParent.addChildTemplateComponent(eitComponent.getTemplateName(), eitComponent);
    } else {
      eitComponent = new EditIssueText_HtmlTemplateComponent(eitParameters);
    }
    TemplateComponent.buildComponentTree(eitComponent, builderContext);
    Map<String, Object> lpParameters = new StringHashMap();
    lpParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent lpParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent lpComponent;
    if (lpParent != null) {
      String childTemplateName = "lp";
      lpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (lpComponent != null) {
        lpComponent.setTemplateParameters(lpParameters);
      } else {
        lpComponent = new LinkPanel_HtmlTemplateComponent(lpParent, childTemplateName, lpParameters);
      }
      lpParent.addChildTemplateComponent(lpComponent.getTemplateName(), lpComponent);
    } else {
      lpComponent = new LinkPanel_HtmlTemplateComponent(lpParameters);
    }
    TemplateComponent.buildComponentTree(lpComponent, builderContext);
    Map<String, Object> tpParameters = new StringHashMap();
    tpParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    tpParameters.put("projectKey", ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterProject"), "shortName", String.class, null)));
    TemplateComponent tpParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent tpComponent;
    if (tpParent != null) {
      String childTemplateName = "tp";
      tpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (tpComponent != null) {
        tpComponent.setTemplateParameters(tpParameters);
      } else {
        tpComponent = new TagsPanel_HtmlTemplateComponent(tpParent, childTemplateName, tpParameters);
      }
      tpParent.addChildTemplateComponent(tpComponent.getTemplateName(), tpComponent);
    } else {
      tpComponent = new TagsPanel_HtmlTemplateComponent(tpParameters);
    }
    TemplateComponent.buildComponentTree(tpComponent, builderContext);
    Map<String, Object> atchParameters = new StringHashMap();
    atchParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    atchParameters.put("fullList", true);
    TemplateComponent atchParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent atchComponent;
    if (atchParent != null) {
      String childTemplateName = "atch";
      atchComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (atchComponent != null) {
        atchComponent.setTemplateParameters(atchParameters);
      } else {
        atchComponent = new AttachmentPanel_HtmlTemplateComponent(atchParent, childTemplateName, atchParameters);
      }
      atchParent.addChildTemplateComponent(atchComponent.getTemplateName(), atchComponent);
    } else {
      atchComponent = new AttachmentPanel_HtmlTemplateComponent(atchParameters);
    }
    TemplateComponent.buildComponentTree(atchComponent, builderContext);
    // The props child joins the tree only when hideProperties is false. This keeps
    // updateProperties' null check consistent with what was rendered.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProperties"))) {
      Map<String, Object> propsParameters = new StringHashMap();
      propsParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      propsParameters.put("propertyVisibility", PropertyVisibilityImpl.edit(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      propsParameters.put("editMode", true);
      TemplateComponent propsParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent propsComponent;
      if (propsParent != null) {
        String childTemplateName = "props";
        propsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (propsComponent != null) {
          propsComponent.setTemplateParameters(propsParameters);
        } else {
          propsComponent = new IssueProperties_HtmlTemplateComponent(propsParent, childTemplateName, propsParameters);
        }
        propsParent.addChildTemplateComponent(propsComponent.getTemplateName(), propsComponent);
      } else {
        propsComponent = new IssueProperties_HtmlTemplateComponent(propsParameters);
      }
      TemplateComponent.buildComponentTree(propsComponent, builderContext);
    }
    Map<String, Object> ipParameters = new StringHashMap();
    ipParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    ipParameters.put("description", PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"));
    // The preview is built with the issue's current summary and description, matching the values
    // rendered for it.
    ipParameters.put("summary", ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)));
    TemplateComponent ipParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent ipComponent;
    if (ipParent != null) {
      String childTemplateName = "ip";
      ipComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (ipComponent != null) {
        ipComponent.setTemplateParameters(ipParameters);
      } else {
        ipComponent = new IssuePreview_HtmlTemplateComponent(ipParent, childTemplateName, ipParameters);
      }
      ipParent.addChildTemplateComponent(ipComponent.getTemplateName(), ipComponent);
    } else {
      ipComponent = new IssuePreview_HtmlTemplateComponent(ipParameters);
    }
    TemplateComponent.buildComponentTree(ipComponent, builderContext);
  }

  /**
   * Removes the entity listener while the editor child applies its values, so updates caused by
   * this apply do not fire updateProperties or updateSummaryAndDescription on this form. It then
   * calls onEditFinish with true. The inner finally restarts the listener even when apply or the
   * callback throws.
   */
  public void submit() {
    // If the thread's session is the executor's own session, this call joins it. Otherwise prolog
    // opens a session, and this call owns start, error handling and epilog.
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      try {
        stopListener();
        ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).apply();
        ((_FunctionTypes._void_P1_E0) this.getTemplateParameters().get("onEditFinish")).invoke(true);
      } finally {
        startListener();
      }
    } catch (Throwable ex) {
      // An owned transaction hands the failure to the executor and throws DoNothingException. A
      // joined one rethrows, wrapping non-runtime throwables in RuntimeException, so the outer
      // owner deals with it.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        // Epilog runs only for the call that opened the session in prolog, whether the body
        // succeeded or failed.
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Registers the listener on the issue with the shared EventsMultiplexer. Besides onEnter, it is
   * called in submit's finally block to undo stopListener.
   */
  private void startListener() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The listener is added for the issue entity held in the template parameters, so events for
      // other entities do not reach it.
      EventsMultiplexer.getInstance().addListener(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), listener);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Removes the listener from the issue through removeListenerSafe. This is used on destroy and
   * before submit applies its changes.
   */
  private void stopListener() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The null check covers forms with hidden properties, where onEnter never created a
      // listener.
      if (listener != null) {
        EventsMultiplexer.removeListenerSafe(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), listener);
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Reports that editing ended without submit by invoking onEditFinish with false, inside the same
   * join-or-own transaction pattern. The callback is cast and invoked without a null check, so
   * callers are expected to supply it.
   */
  public void cancel() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      ((_FunctionTypes._void_P1_E0) this.getTemplateParameters().get("onEditFinish")).invoke(false);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Recomputes propertyVisibility on the existing props child and queues its refresh. It is
   * reached from the project change, the clear-draft handler and the entity listener.
   */
  private void updateProperties() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // When properties are hidden there is no props child, and nothing happens.
      if (((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props")) != null) {
        ((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props")).getTemplateParameters().put("propertyVisibility", PropertyVisibilityImpl.edit(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))));
        // The refresh is queued as a command response, so the client re-renders the panel with the
        // visibility set just above.
        Widget.addCommandResponseSafe(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props")), HtmlTemplate.refresh(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props"))));
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Overwrites the editor's summary and description fields on the client with the issue's stored
   * values through a JavaScript eval response. It then refreshes the preview with the same stored
   * values.
   */
  private void updateSummaryAndDescription() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The script is assembled with the same builder API as the template and sent as one eval
      // command. Field ids are resolved through the editor child's summary and description
      // widgets.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "summary")))));
          builderContext.append("\", []).value = \"");
          // stringLiteral escapes the stored summary before it is placed inside the double-quoted
          // JavaScript string. The description blob below is escaped the same way.
          builderContext.append(BaseHtmlStringUtil.stringLiteral((String) PrimitiveAssociationSemantics.get(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "summary", String.class, null)));
          builderContext.append("\";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "description")))));
          builderContext.append("\", []).value = \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((PrimitiveAssociationSemantics.getBlobAsString(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "description"))));
          builderContext.append("\";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      ((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")).refresh(((String) PrimitiveAssociationSemantics.get(((Entity) this.getTemplateParameters().get("issue")), "summary", String.class, null)), PrimitiveAssociationSemantics.getBlobAsString(((Entity) this.getTemplateParameters().get("issue")), "description"));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Called from the client with the current field values. Drafts persist them on the issue, while
   * saved issues only store them on the editor child. In both cases the preview is refreshed from
   * what the editor child now holds.
   */
  public void saveSummaryAndDescription(String summary, String description) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Only a draft writes summary and description to the issue here. For a saved issue, the
      // values stay in the editor child.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) this.getTemplateParameters().get("issue")))) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issue")), "Issue")).setSummaryAndDescription(summary, description, ((Entity) this.getTemplateParameters().get("issue")));
      }
      // The editor child is updated in both cases, so later listener comparisons and the preview
      // use the text the user typed.
      EditIssueText_HtmlTemplateComponent.set$Summary(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")), summary);
      EditIssueText_HtmlTemplateComponent.set$Description(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")), description);
      ((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")).refresh(EditIssueText_HtmlTemplateComponent.get$Summary(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit"))), EditIssueText_HtmlTemplateComponent.get$Description(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit"))));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds the entity listener under a transaction. The current user is captured once, at
   * creation, so later events are compared against that user rather than against whoever is
   * resident when an event arrives.
   */
  private IEntityListener createListener() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // currentUser is final so the anonymous listener can use it. It is read from
      // CurrentUserResidence while the form is being entered.
      final Entity currentUser = CurrentUserResidence.getResident();
      // Refreshes the edit form only for updates made by the current user
      return new EntityAdapter<Entity>() {
        @Override
        public void updatedSync(Entity old, Entity current) {
          // updatedBy is read from the new state of the entity. When it is not the captured user,
          // the event returns before any check below.
          if (!EntityOperations.equals(AssociationSemantics.getToOne(current, "updatedBy"), currentUser)) {
            return;
          }
          // Property changes are detected on the old state with the captured user. When there are
          // any, the props child is refreshed; updateProperties does nothing if there is none.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(currentUser, old)) {
            EditIssue_HtmlTemplateComponent.this.updateProperties();
          }
          // For drafts, the editor is overwritten only when its text, with carriage returns
          // removed, differs from the stored text. For example, an editor value of "a\r\nb"
          // against a stored "a\nb" compares equal and leaves the editor untouched. For saved
          // issues, any summary or description change overwrites the editor.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasSummaryOrDescriptionChanges(old)) {
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) EditIssue_HtmlTemplateComponent.this.getTemplateParameters().get("issue")))) {
              if (EditIssue_HtmlTemplateComponent.isNotEqualSummary(EditIssue_HtmlTemplateComponent.this.fixNewLines(EditIssueText_HtmlTemplateComponent.get$Summary(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")))), ((String) PrimitiveAssociationSemantics.get(current, "summary", String.class, null))) || EditIssue_HtmlTemplateComponent.isNotEqualDescription(EditIssue_HtmlTemplateComponent.this.fixNewLines(EditIssueText_HtmlTemplateComponent.get$Description(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")))), PrimitiveAssociationSemantics.getBlobAsString(current, "description"))) {
                EditIssue_HtmlTemplateComponent.this.updateSummaryAndDescription();
              }
            } else {
              EditIssue_HtmlTemplateComponent.this.updateSummaryAndDescription();
            }
          }
        }
      };
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Removes every carriage return. null, the empty string and strings without one are returned
   * unchanged. For example "x\r\ny\r" becomes "x\ny", which lets editor text be compared with
   * stored text in the listener.
   */
  public String fixNewLines(String original) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      final String CR = "\r";
      // The indexOf check returns the same instance when there is nothing to replace. The
      // isNotEmpty check keeps null from reaching indexOf.
      return StringUtils.isNotEmpty(original) && original.indexOf(CR) >= 0 ? original.replace(CR, "") : original;
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Inequality that allows nulls. Two nulls are equal, null against any value is unequal, and
   * otherwise equals decides. For example, (null, "") gives true and ("a", null) gives true.
   */
  private static boolean isNotEqualSummary(Object left, Object right) {
    return (left != null ? !left.equals(right) : (left != right));
  }

  /**
   * Same rule as isNotEqualSummary, applied to the description text and the stored description
   * blob.
   */
  private static boolean isNotEqualDescription(Object left, Object right) {
    return (left != null ? !left.equals(right) : (left != right));
  }

  /**
   * Names of the client-callable methods. The same constants build the event paths that register
   * the handlers and, for submit, the path written into the generated keyboard script, so changing
   * one side alone breaks the call.
   */
  private interface MethodNames {

    String METHODCALL_SUBMIT_CALL = "methodCall_submit";
    String METHODCALL_CANCEL_CALL = "methodCall_cancel";
    String METHODCALL_SAVESUMMARYANDDESCRIPTION_CALL = "methodCall_saveSummaryAndDescription";
  }
}
