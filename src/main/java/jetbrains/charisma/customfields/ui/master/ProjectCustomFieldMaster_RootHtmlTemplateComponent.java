/*
 * Drives a multi-step wizard page for attaching a custom field to a project. It renders three
 * child components labeled stepsList, sp and mb: the step list, the current step's panel and the
 * navigation buttons. The server keeps the active step in currentStep, while the browser keeps the
 * wanted step in page state under stepParamName. Script emitted by renderTemplate sends that
 * stored value to goToStep on load and on each history change for the key, and goToStep validates
 * it, saves through forward or back, then updates and refreshes the children. The finish button
 * saves, commits and redirects to the project's Fields tab. goToStep, isAccesible, back and
 * forward each run in a transaction from the per-request executor, joining one already open on the
 * same session.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterButtons_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.StepsList_HtmlTemplateComponent;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root component of the wizard. Its children are later fetched by label through
 * getChildrenTemplateComponents, so the labels stepsList, sp and mb used when building must match
 * those used in the handlers and in goToStep.
 */
public class ProjectCustomFieldMaster_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in whether an action controller, a parent component or parameters
   * are supplied; those without a template name use ProjectCustomFieldMaster.
   */
  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldMaster", templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldMaster");
  }

  /**
   * Registers four handlers: clicks on the back, forward and finish widgets of the mb child, and
   * the server side of the goToStep method call that renderTemplate emits. The widget event names
   * are derived from the mb child, so they depend on that label.
   */
  protected void initEventHandlers() {
    // Back does not change currentStep itself; it replies with script that writes currentStep - 1
    // into page state under stepParamName. currentStep is changed only in onEnter and goToStep.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(stepParamName));
            builderContext.append("\", \"");
            // E.g. at step 3 this stores "2"; at step 1 it would store "0", which goToStep turns
            // into step 1.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Integer.toString(currentStep - 1)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ProjectCustomFieldMaster_RootHtmlTemplateComponent.this)));
      }
    }));
    // Forward writes currentStep + 1, the only value above the current step that goToStep accepts
    // without resetting to 1, and also closes any open error popup.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("forward").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(stepParamName));
            builderContext.append("\", \"");
            // E.g. at step 2 this stores "3", exactly one ahead.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Integer.toString(currentStep + 1)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("Webr.ErrorMessage.closePopup();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ProjectCustomFieldMaster_RootHtmlTemplateComponent.this)));
      }
    }));
    // Finish saves the current step, then creates the final result and commits. When the save
    // returns false, this handler adds no response of its own and the page stays on the step.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("finish").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // saveStepResults with true is the same save that forward performs, applied here to the
        // current step.
        if (((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this).get("sp")).saveStepResults(currentStep, true)) {
          try {
            // The returned value is not used; a ProjectWasRemovedException or MasterException
            // raised by this call or by the commit is handled below.
            info.getProjectCustomField();
            // intermediateCommit persists the changes while the request transaction stays open,
            // before any redirect is queued.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
          } catch (ProjectWasRemovedException e) {
            // A removed project ends the wizard: the message is shown, the browser is sent to the
            // project list, and the return keeps the EditProject redirect below from being added.
            Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, e.getMessage()));
            Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Projects", "")));
            return;
          } catch (MasterException e) {
            // For a MasterException only the message is shown; control then falls through to the
            // EditProject redirect below.
            Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, e.getMessage()));
          }
          // Redirects to EditProject for the project held by info, identified by its shortName,
          // with the fragment selecting the Fields tab.
          Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get(info.getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=Fields"));
        }
      }
    }));
    // Server side of the Webr.Event.callMethod call emitted in renderTemplate. The step arrives as
    // the string parameter __param__step, and goToStep parses it itself, so malformed values fall
    // back to step 1.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToStep")) {

      public void handle() {
        goToStep(ControllerOperations.getEventParameter("__param__step", String.class));
      }
    });
  }

  /**
   * The executor created here is the one that goToStep, isAccesible, back and forward use to open
   * or join a transaction.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * One-based number of the step the server currently shows. The back and forward handlers offset
   * from it when writing the client step.
   */
  private int currentStep;

  private boolean shouldResetCanBeEmptyProperty;

  /**
   * Key under which the wanted step is kept in the client page state and watched by the history
   * listener. The buttons, goToStep and the rendered script all read this field, so changing it
   * here changes all of them together.
   */
  private String stepParamName;

  /**
   * Wizard state built in onEnter from the prototype and project parameters. It is handed to the
   * sp child as its info parameter, checked for removal in goToStep, and read again for the bundle
   * and on finish.
   */
  private ProjectCustomFieldMasterInfo info;

  protected void initTemplateProperties() {
    shouldResetCanBeEmptyProperty = false;
    stepParamName = "step";
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Attach custom field");
  }

  /**
   * Access is decided by isAccesible on the component being built, which opens its own transaction
   * when the thread holds none for the executor's session.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccesible();
  }

  /**
   * Both parameters may be null. In that case a redirect to the project list is queued, but the
   * state below is still initialised.
   */
  protected void onEnter() {
    // neither a project nor a prototype is given: go back to the project list
    if (EntityOperations.equals((Entity) getTemplateParameters().get("project"), null) && EntityOperations.equals((Entity) getTemplateParameters().get("prototype"), null)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Projects", "")));
    }
    // Starting at 1 matches the client script, which also falls back to 1. E.g. a stored step of 3
    // after re-entry is clamped to 1 by goToStep, so nothing moves.
    currentStep = 1;
    // The prototype is passed first and the project second; either may be null here.
    info = new ProjectCustomFieldMasterInfo((Entity) getTemplateParameters().get("prototype"), (Entity) getTemplateParameters().get("project"));
  }

  /**
   * Renders the panel in three regions: north with the step list, center with the step script and
   * the sp child, and south with the buttons. Each child reuses the existing component of that
   * label through getOldChildTemplateComponent when there is one, gets fresh parameters, is
   * registered under the current component and is then built into the output.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an explicit id parameter when one is given, otherwise from the
    // full labeled name for pcfm. It is also registered as the element to refresh for this
    // component.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pcfm"));
    setRefreshElementId(id);
    // When tryRenderHidden produces the output, nothing else is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pcfm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pcfm"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel master\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Attach custom field</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    // goToStep replaces these two parameters once info has prototype info. Until then the list
    // shows only the first step name for the given project, with index 0 active.
    childTemplateParameters.put("stepNames", Sequence.singleton(MasterStepsNames.getFirstStep(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")))));
    childTemplateParameters.put("activeStep", 0);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "stepsList";
      // A reused child keeps its object across re-renders; only its parameters are replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new StepsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is built standalone and is not registered anywhere.
      childTemplateComponent = new StepsList_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("stepsList");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child under its template name is what lets the handlers and goToStep find
      // it later through getChildrenTemplateComponents.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything up to endContentBlock goes into the __JAVASCRIPT_CONTENT__ block instead of the
    // markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var update = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var step = Webr.util.PageStateStore.getInstance().get(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).stepParamName));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Any falsy stored value, whether missing or an empty string, becomes step 1. The server still
    // validates whatever is sent.
    builderContext.append("if (!(step)) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("step = 1;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Calls goToStep on the server through the event path registered in initEventHandlers, passing
    // the step as __param__step.
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_goToStep")));
    builderContext.append("\", {__param__step: step});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // update runs once right away and then again on every history change for the step key, so the
    // server step follows the stored one.
    builderContext.append("update();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).stepParamName));
    builderContext.append("\", historyChanged: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("update();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // sp receives the current step number, the shared info object, and startWithProjectStep. That
    // flag is true exactly when no project parameter was given.
    final Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("stepNumber", currentStep);
    childTemplateParameters1.put("info", ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).info);
    childTemplateParameters1.put("startWithProjectStep", EntityOperations.equals(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")), null));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "sp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new Steps_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new Steps_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("sp");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Initial buttons for step 1: forward only, with the finish label set to Attach. goToStep
    // resets them whenever the step changes.
    final Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("showBack", false);
    childTemplateParameters2.put("showForward", true);
    childTemplateParameters2.put("showFinish", false);
    childTemplateParameters2.put("finishButtonName", "Attach");
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "mb";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("mb");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.appendNewLine();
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
   * Builds the same three children with the same labels and parameters as renderTemplate, but only
   * assembles the component tree without writing markup. The two methods must stay consistent so
   * that the label lookups in the handlers and goToStep find the children.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("stepNames", Sequence.singleton(MasterStepsNames.getFirstStep(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")))));
    childTemplateParameters.put("activeStep", 0);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "stepsList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new StepsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is created from its parameters alone and is not
      // attached.
      childTemplateComponent = new StepsList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("stepNumber", currentStep);
    childTemplateParameters1.put("info", ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).info);
    childTemplateParameters1.put("startWithProjectStep", EntityOperations.equals(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")), null));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "sp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new Steps_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new Steps_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    final Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("showBack", false);
    childTemplateParameters2.put("showForward", true);
    childTemplateParameters2.put("showFinish", false);
    childTemplateParameters2.put("finishButtonName", "Attach");
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "mb";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Moves the wizard to the requested step. forward and back, called from here, see the session
   * this method holds and join its transaction instead of opening another.
   */
  public void goToStep(final String step) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean ownSession;
    // ownSession records whether this call opened the transaction, and so whether it must start
    // it, translate failures and close it.
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      ownSession = false;
    } else {
      threadSession = transactionExecutor.prolog();
      ownSession = true;
    }
    try {
      if (ownSession) {
        transactionExecutor.start();
      }
      // Checks info for removal before anything is saved; anything it throws goes through the
      // handler below.
      InfoUtil.checkRemoved(info, this);
      int num;
      try {
        // A value that is not an integer, such as "abc" or null, becomes step 1.
        num = Integer.parseInt(step);
      } catch (NumberFormatException exception) {
        num = 1;
      }
      // at most one step forward; anything else out of range restarts at the first step
      if (num > currentStep + 1 || num < 1) {
        // E.g. at step 2: "3" stays 3, "1" stays 1, and "4" or "0" becomes 1.
        num = 1;
      }
      // A request for the step already shown adds no response. This is what happens on first load
      // at step 1.
      if (num == currentStep) {
        return;
      }
      boolean shouldProceed;
      // Only num == currentStep + 1 reaches forward. Every lower value goes through back, which
      // saves with the false flag, even for a jump of several steps such as from 3 to 1.
      if (num > currentStep) {
        shouldProceed = forward();
      } else {
        shouldProceed = back();
      }
      // If the save refused the move, the client page state is set back to currentStep so that the
      // stored step matches the server again.
      if (!shouldProceed) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(stepParamName));
            builderContext.append("\", \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Integer.toString(currentStep)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        return;
      }
      // After a successful save the step changes and sp gets the new number. The buttons are reset
      // with currentStep != 1, sp's canGoForward and currentStep >= 2, in the same order as the
      // initial showBack, showForward and showFinish values; e.g. moving to step 2 gives true,
      // canGoForward, true.
      currentStep = num;
      ((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).getTemplateParameters().put("stepNumber", currentStep);
      ((MasterButtons_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mb")).reset(currentStep != 1, ((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).canGoForward(), currentStep >= 2);
      // Step names depend on the prototype's type, so the full list is set only once prototype
      // info exists. activeStep is zero-based, so step 3 marks index 2.
      PrototypeInfo prototypeInfo = info.getPrototypeInfo();
      if (prototypeInfo != null) {
        ((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList")).getTemplateParameters().put("stepNames", MasterStepsNames.getStepsNames(((Entity) getTemplateParameters().get("project")), prototypeInfo.getType().getProjectStep4()));
        ((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList")).getTemplateParameters().put("activeStep", num - 1);
      }
      // The step list and the step panel are both re-rendered in the client with their new
      // parameters.
      Widget.addCommandResponseSafe((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList"), HtmlTemplate.refresh((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList")));
      Widget.addCommandResponseSafe((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp"), HtmlTemplate.refresh((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")));
    } catch (Throwable ex) {
      if (ownSession) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Only the call that opened the session closes it, using the thread session captured before
      // the start.
      if (ownSession) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Uses the same join-or-open transaction pattern as goToStep; doHasAccess calls it.
   */
  public boolean isAccesible() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean ownSession;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      ownSession = false;
    } else {
      threadSession = transactionExecutor.prolog();
      ownSession = true;
    }
    try {
      if (ownSession) {
        transactionExecutor.start();
      }
      // Access is granted for the application admin permission or the project creation permission
      // of the current user, or, when a project is given, for update access to that project.
      // Because && binds tighter than ||, the project check runs only when a project parameter is
      // present. E.g. a user with neither permission who starts from a prototype alone is refused.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident()) || !EntityOperations.equals(((Entity) getTemplateParameters().get("project")), null) && ((ProjectImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("project")), "Project")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("project")));
    } catch (Throwable ex) {
      if (ownSession) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Saves the current step with the false flag and returns whether the move back may happen. When
   * called from goToStep it joins that transaction.
   */
  public boolean back() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean ownSession;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      ownSession = false;
    } else {
      threadSession = transactionExecutor.prolog();
      ownSession = true;
    }
    try {
      if (ownSession) {
        transactionExecutor.start();
      }
      return ((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).saveStepResults(currentStep, false);
    } catch (Throwable ex) {
      if (ownSession) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Saves the current step with the true flag and returns whether the wizard may advance. When
   * called from goToStep it joins that transaction.
   */
  public boolean forward() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean ownSession;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      ownSession = false;
    } else {
      threadSession = transactionExecutor.prolog();
      ownSession = true;
    }
    try {
      if (ownSession) {
        transactionExecutor.start();
      }
      if (((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).saveStepResults(currentStep, true)) {
        // Leaving step 2 fetches the bundle from info when bundle info exists and then commits the
        // work so far. With no bundle info, only the commit happens.
        if (currentStep == 2) {
          BundleInfo bundleInfo = info.getBundleInfo();
          if (bundleInfo != null) {
            bundleInfo.getBundle();
          }
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
        return true;
      } else {
        return false;
      }
    } catch (Throwable ex) {
      if (ownSession) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * When reached through an action controller, the project and prototype come from the action's
   * string parameters, converted to Entity by the typeConvertManager bean. Otherwise the parent
   * class supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("project", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("project"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("prototype", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("prototype"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
