/*
 * Runs a multi-step wizard page that creates a custom field prototype, or edits an existing one
 * passed as "oldPrototype". On entry it builds a PrototypeBuilder and reads the scenario's title
 * and start step. It then renders a panel with three children: a steps list, the step content "ps"
 * and the buttons "mb". Click handlers on "mb" ask "ps" to save the current step and then either
 * call goToStep, which updates the children and queues refreshes, or call finish, which commits
 * and redirects. The builder and currentStep are shared by the handlers, the renderer and both
 * transactional methods, and goToStep and finish each run inside an executor transaction unless
 * the thread already holds the executor's session.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterButtons_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.StepsList_HtmlTemplateComponent;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CustomFieldPrototypeMaster_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Created in onEnter and handed to the "ps" child under its "builder" parameter, so the step
   * editors and this component work on one object. It also decides the warning message, which
   * steps are enabled and whether finish is allowed.
   */
  private PrototypeBuilder builder;
  /**
   * Read once in onEnter; used both in the panel heading and as the layout "title" parameter.
   */
  private String title;
  /**
   * The scenario's first step. The steps list counts its active index from here, and goToStep
   * hides back only when it returns to this step.
   */
  private int startStep;
  /**
   * Absolute step number that "ps" currently shows. For example, startStep 2 and currentStep 4
   * give the steps list an activeStep of 2.
   */
  private int currentStep;

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Top-level constructors use the fixed template name "CustomFieldPrototypeMaster" and have
   * neither parent nor action controller.
   */
  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldPrototypeMaster", templateParameters);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent() {
    super(null, null, "CustomFieldPrototypeMaster");
  }

  /**
   * Registers four handlers. Three are bound to the back, forward and finish click events of
   * widgets inside child "mb", found through FakeTemplateComponent. The fourth is bound to this
   * component's own "methodCall_finish" event path, which the browser's confirm script calls.
   */
  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps")).saveStepResults(currentStep, false);
        // Back passes false where forward and finish pass true. It ignores the save result and
        // always moves to currentStep - 1.
        CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this.goToStep(currentStep - 1);
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("forward").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Forward advances only when saveStepResults returns true; otherwise the wizard stays on
        // the same step and nothing is refreshed.
        if (((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps")).saveStepResults(currentStep, true)) {
          CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this.goToStep(currentStep + 1);
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("finish").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps")).saveStepResults(currentStep, true)) {
          // A non-empty warning splits finishing into two round trips. This request only sends a
          // script that shows window.confirm. If the user accepts, the browser fires
          // "methodCall_finish", whose handler calls finish(); if the user cancels, nothing
          // further happens. A null or empty message goes straight to finish(), since
          // StringUtils.isNotEmpty is false for both.
          final String message = builder.getWarningMessage();
          if (StringUtils.isNotEmpty(message)) {
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext __contentBuilder__) {
                __contentBuilder__.appendIndent();
                __contentBuilder__.appendIndent();
                __contentBuilder__.append("if (window.confirm(\"");
                // stringLiteral escapes the message so it can sit inside the double-quoted
                // JavaScript string passed to window.confirm.
                __contentBuilder__.append(BaseHtmlStringUtil.stringLiteral(message));
                __contentBuilder__.append("\")) {");
                __contentBuilder__.appendNewLine();
                __contentBuilder__.increaseIndent();
                __contentBuilder__.appendIndent();
                __contentBuilder__.append("Webr.Event.callMethod(\"");
                // Resolves the event path at script-build time through the content builder's
                // current component, so the callback reaches the handler registered below.
                __contentBuilder__.append(BaseHtmlStringUtil.stringLiteral(__contentBuilder__.getCurrentTemplateComponent().getEventPath("methodCall_finish")));
                __contentBuilder__.append("\", {});");
                __contentBuilder__.appendNewLine();
                __contentBuilder__.decreaseIndent();
                __contentBuilder__.appendIndent();
                __contentBuilder__.append("}");
                __contentBuilder__.appendNewLine();
                __contentBuilder__.appendNewLine();
                __contentBuilder__.appendNewLine();
              }
            }, false, CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this)));
          } else {
            finish();
          }
        }
      }
    }));
    // Runs only after the confirm prompt. It skips saveStepResults because the finish click
    // already saved the step before the warning was shown.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_finish")) {
      public void handle() {
        CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this.finish();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Supplies the executor that goToStep and finish use for prolog, start, handleException and
    // epilog.
    this.executor = new LongTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext __contentBuilder__) {
    // During rendering the content builder's current component is this instance, so the cast reads
    // this component's title.
    MapSequence.fromMap(templateParameters).put("title", ((CustomFieldPrototypeMaster_RootHtmlTemplateComponent) __contentBuilder__.getCurrentTemplateComponent()).title);
  }

  @Override
  public boolean doHasAccess(TBuilderContext __contentBuilder__) {
    // Grants access to a user holding either ADMIN_APP or CREATE_PROJECT. The current user is
    // looked up separately for each check, and the second check runs only when the first returns
    // false, because || short-circuits.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // oldPrototype may be null for a new prototype. The fields must be set here, before any
    // rendering, because renderTemplate and doBuildComponentTree read builder, title, startStep
    // and currentStep.
    builder = new PrototypeBuilder((Entity) this.getTemplateParameters().get("oldPrototype"));
    title = builder.getScenario().getTitle();
    startStep = builder.getScenario().getStartStep();
    currentStep = startStep;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext __contentBuilder__) {
    // The id comes from the "id" parameter, keyed by this component's "cfm" input name. It becomes
    // the refresh element id so that a refresh of this component replaces this div.
    // tryRenderHidden can end rendering early with that id.
    String id = ParameterUtil.getParameterString("id", __contentBuilder__.getCurrentTemplateComponent().getFullLabeledInputName("cfm"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, __contentBuilder__, id)) {
      return;
    }
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("<div");
    __contentBuilder__.append(" cn=\"");
    __contentBuilder__.append(__contentBuilder__.getCurrentTemplateComponent().getRefPath("cfm"));
    __contentBuilder__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__contentBuilder__);
    __contentBuilder__.append(" id=\"");
    __contentBuilder__.append(HtmlStringUtil.html(__contentBuilder__.checkId("id", __contentBuilder__.getCurrentTemplateComponent().getFullLabeledInputName("cfm"))));
    __contentBuilder__.append("\"");
    __contentBuilder__.append(" class=\"jt-panel master\"");
    __contentBuilder__.append(">");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.increaseIndent();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("<div class=\"jt-panel-title\">");
    __contentBuilder__.append(HtmlStringUtil.html(title));
    __contentBuilder__.append("</div>");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("<div class=\"jt-bl-north\">");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.increaseIndent();
    __contentBuilder__.appendIndent();
    Map<String, Object> stepsListParameters = new StringHashMap();
    // The first render takes names from PrototypeMasterStepNames, while goToStep later replaces
    // them with builder.getAccessibleStepNames(startStep). activeStep is relative to startStep, so
    // the first render always marks index 0.
    stepsListParameters.put("stepNames", PrototypeMasterStepNames.getStepNames(startStep, 2));
    stepsListParameters.put("activeStep", currentStep - startStep);
    TemplateComponent stepsListParent = __contentBuilder__.getCurrentTemplateComponent();
    TemplateComponent stepsListComponent;
    if (stepsListParent != null) {
      String childTemplateName = "stepsList";
      // Reuses the previous child of the same name when one exists, keeping its state across
      // re-renders, and only updates its parameters. Otherwise it creates the child. In both cases
      // the child is then registered under its template name and rendered in place.
      stepsListComponent = __contentBuilder__.getOldChildTemplateComponent(childTemplateName);
      if (stepsListComponent == null) {
        stepsListComponent = new StepsList_HtmlTemplateComponent(stepsListParent, childTemplateName, stepsListParameters);
      } else {
        stepsListComponent.setTemplateParameters(stepsListParameters);
      }
    } else {
      stepsListComponent = new StepsList_HtmlTemplateComponent();
      stepsListComponent.setTemplateParameters(stepsListParameters);
    }
    stepsListComponent.setRefName("stepsList");
    TemplateComponent stepsListParent1 = __contentBuilder__.getCurrentTemplateComponent();
    if (stepsListParent1 != null) {
      stepsListParent1.addChildTemplateComponent(stepsListComponent.getTemplateName(), stepsListComponent);
    }
    TemplateComponent.buildTemplateComponent(stepsListComponent, __contentBuilder__);
    __contentBuilder__.appendNewLine();
    __contentBuilder__.decreaseIndent();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("</div>");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("<div class=\"jt-bl-wrapper\">");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.increaseIndent();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.increaseIndent();
    __contentBuilder__.appendIndent();
    Map<String, Object> psParameters = new StringHashMap();
    // Passes this component's builder instance, not a copy of its data, so that edits made in "ps"
    // reach builder.isFinishEnabled, getWarningMessage and finish.
    psParameters.put("builder", ((CustomFieldPrototypeMaster_RootHtmlTemplateComponent) __contentBuilder__.getCurrentTemplateComponent()).builder);
    // stepNumber is absolute, unlike the relative activeStep given to the steps list.
    psParameters.put("stepNumber", currentStep);
    TemplateComponent psParent = __contentBuilder__.getCurrentTemplateComponent();
    TemplateComponent psComponent;
    if (psParent != null) {
      String childTemplateName = "ps";
      psComponent = __contentBuilder__.getOldChildTemplateComponent(childTemplateName);
      if (psComponent == null) {
        psComponent = new PrototypeSteps_HtmlTemplateComponent(psParent, childTemplateName, psParameters);
      } else {
        psComponent.setTemplateParameters(psParameters);
      }
    } else {
      psComponent = new PrototypeSteps_HtmlTemplateComponent();
      psComponent.setTemplateParameters(psParameters);
    }
    psComponent.setRefName("ps");
    TemplateComponent psParent1 = __contentBuilder__.getCurrentTemplateComponent();
    if (psParent1 != null) {
      psParent1.addChildTemplateComponent(psComponent.getTemplateName(), psComponent);
    }
    TemplateComponent.buildTemplateComponent(psComponent, __contentBuilder__);
    __contentBuilder__.appendNewLine();
    __contentBuilder__.decreaseIndent();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("</div>");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.decreaseIndent();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("</div>");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("<div class=\"jt-bl-south\">");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.increaseIndent();
    __contentBuilder__.appendIndent();
    Map<String, Object> buttonsParameters = new StringHashMap();
    // On the first render back is hidden and forward shown; later visibility changes go through
    // the "mb" reset call in goToStep. The finish label is "Create" when no oldPrototype was given
    // and "Save" otherwise.
    buttonsParameters.put("showBack", false);
    buttonsParameters.put("showForward", true);
    buttonsParameters.put("showFinish", builder.isFinishEnabled(currentStep));
    // EntityOperations.equals with null is the test for a missing oldPrototype here.
    buttonsParameters.put("finishButtonName", EntityOperations.equals((Entity) __contentBuilder__.getCurrentTemplateComponent().getTemplateParameters().get("oldPrototype"), null) ? "Create" : "Save");
    TemplateComponent buttonsParent = __contentBuilder__.getCurrentTemplateComponent();
    TemplateComponent buttonsComponent;
    if (buttonsParent != null) {
      String childTemplateName = "mb";
      buttonsComponent = __contentBuilder__.getOldChildTemplateComponent(childTemplateName);
      if (buttonsComponent == null) {
        buttonsComponent = new MasterButtons_HtmlTemplateComponent(buttonsParent, childTemplateName, buttonsParameters);
      } else {
        buttonsComponent.setTemplateParameters(buttonsParameters);
      }
    } else {
      buttonsComponent = new MasterButtons_HtmlTemplateComponent();
      buttonsComponent.setTemplateParameters(buttonsParameters);
    }
    buttonsComponent.setRefName("mb");
    TemplateComponent buttonsParent1 = __contentBuilder__.getCurrentTemplateComponent();
    if (buttonsParent1 != null) {
      buttonsParent1.addChildTemplateComponent(buttonsComponent.getTemplateName(), buttonsComponent);
    }
    TemplateComponent.buildTemplateComponent(buttonsComponent, __contentBuilder__);
    __contentBuilder__.appendNewLine();
    __contentBuilder__.decreaseIndent();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("</div>");
    __contentBuilder__.appendNewLine();
    __contentBuilder__.decreaseIndent();
    __contentBuilder__.appendIndent();
    __contentBuilder__.append("</div>");
    __contentBuilder__.appendNewLine();
  }

  /**
   * Builds the same three children with the same parameters as renderTemplate but writes no
   * markup. The two must stay in step, because the handlers and goToStep fetch the children by the
   * names "stepsList", "ps" and "mb".
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext __contentBuilder__) {
    Map<String, Object> stepsListParameters = new StringHashMap();
    stepsListParameters.put("stepNames", PrototypeMasterStepNames.getStepNames(startStep, 2));
    stepsListParameters.put("activeStep", currentStep - startStep);
    TemplateComponent stepsListParent = __contentBuilder__.getCurrentTemplateComponent();
    TemplateComponent stepsListComponent;
    if (stepsListParent != null) {
      String childTemplateName = "stepsList";
      stepsListComponent = __contentBuilder__.getOldChildTemplateComponent(childTemplateName);
      if (stepsListComponent != null) {
        stepsListComponent.setTemplateParameters(stepsListParameters);
      } else {
        stepsListComponent = new StepsList_HtmlTemplateComponent(stepsListParent, childTemplateName, stepsListParameters);
      }
      stepsListParent.addChildTemplateComponent(stepsListComponent.getTemplateName(), stepsListComponent);
    } else {
      // Without a parent component the child is built from the parameter map alone and is not
      // registered anywhere.
      stepsListComponent = new StepsList_HtmlTemplateComponent(stepsListParameters);
    }
    TemplateComponent.buildComponentTree(stepsListComponent, __contentBuilder__);
    Map<String, Object> psParameters = new StringHashMap();
    psParameters.put("builder", ((CustomFieldPrototypeMaster_RootHtmlTemplateComponent) __contentBuilder__.getCurrentTemplateComponent()).builder);
    psParameters.put("stepNumber", currentStep);
    TemplateComponent psParent = __contentBuilder__.getCurrentTemplateComponent();
    TemplateComponent psComponent;
    if (psParent != null) {
      String childTemplateName = "ps";
      psComponent = __contentBuilder__.getOldChildTemplateComponent(childTemplateName);
      if (psComponent != null) {
        psComponent.setTemplateParameters(psParameters);
      } else {
        psComponent = new PrototypeSteps_HtmlTemplateComponent(psParent, childTemplateName, psParameters);
      }
      psParent.addChildTemplateComponent(psComponent.getTemplateName(), psComponent);
    } else {
      psComponent = new PrototypeSteps_HtmlTemplateComponent(psParameters);
    }
    TemplateComponent.buildComponentTree(psComponent, __contentBuilder__);
    Map<String, Object> buttonsParameters = new StringHashMap();
    buttonsParameters.put("showBack", false);
    buttonsParameters.put("showForward", true);
    buttonsParameters.put("showFinish", builder.isFinishEnabled(currentStep));
    buttonsParameters.put("finishButtonName", EntityOperations.equals((Entity) __contentBuilder__.getCurrentTemplateComponent().getTemplateParameters().get("oldPrototype"), null) ? "Create" : "Save");
    TemplateComponent buttonsParent = __contentBuilder__.getCurrentTemplateComponent();
    TemplateComponent buttonsComponent;
    if (buttonsParent != null) {
      String childTemplateName = "mb";
      buttonsComponent = __contentBuilder__.getOldChildTemplateComponent(childTemplateName);
      if (buttonsComponent != null) {
        buttonsComponent.setTemplateParameters(buttonsParameters);
      } else {
        buttonsComponent = new MasterButtons_HtmlTemplateComponent(buttonsParent, childTemplateName, buttonsParameters);
      }
      buttonsParent.addChildTemplateComponent(buttonsComponent.getTemplateName(), buttonsComponent);
    } else {
      buttonsComponent = new MasterButtons_HtmlTemplateComponent(buttonsParameters);
    }
    TemplateComponent.buildComponentTree(buttonsComponent, __contentBuilder__);
  }

  /**
   * Opens its own transaction through the executor when the thread has no session, or a session
   * other than the executor's; otherwise it reuses the current one. With its own transaction, a
   * failure goes to handleException and ends the request with DoNothingException. Otherwise the
   * failure is rethrown, and checked exceptions are wrapped in RuntimeException.
   */
  private void goToStep(int newStepNumber) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || (transientSession != transactionExecutor.getSession())) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      ((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("stepsList")).getTemplateParameters().put("stepNames", builder.getAccessibleStepNames(startStep));
      ((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("stepsList")).getTemplateParameters().put("activeStep", newStepNumber - startStep);
      // After the list's parameters change, a refresh response is queued so the client re-renders
      // it. For example, moving from step 1 to 3 with startStep 1 sets activeStep to 2.
      Widget.addCommandResponseSafe(((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("stepsList")), HtmlTemplate.refresh(((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("stepsList"))));
      ((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps")).getTemplateParameters().put("stepNumber", newStepNumber);
      // The step content is refreshed with the new absolute stepNumber, so "ps" renders the editor
      // for that step.
      Widget.addCommandResponseSafe(((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps")), HtmlTemplate.refresh(((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps"))));
      ((MasterButtons_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("mb")).reset(newStepNumber != startStep, builder.isStepEnabled(newStepNumber), builder.isFinishEnabled(newStepNumber));
      // The "mb" reset above is given false as its first argument only when the new step is
      // startStep, and builder decides the other two flags. currentStep is assigned last, so an
      // exception in any earlier refresh leaves the wizard on its old step.
      currentStep = newStepNumber;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        // Runtime exceptions pass through unchanged; anything else is wrapped so the method needs
        // no throws clause.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Uses the same transaction handling as goToStep. The prototype is persisted only on the success
   * branch below.
   */
  private void finish() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || (transientSession != transactionExecutor.getSession())) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // When the auto-attached constraint check fails, no postponed task runs, nothing is
      // committed, and an error message is shown on this component instead.
      if (builder.checkAutoAttachedConstraints()) {
        // The postponed tasks run before intermediateCommit so that their changes are part of the
        // commit. Only then is the redirect to the CustomFieldsConfiguration page queued.
        builder.executePostponedTasks();
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "")));
      } else {
        Widget.addCommandResponseSafe(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, "Auto-attached custom field should have default bundle"));
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * When the component is created for a request through an action controller, the "oldPrototype"
   * string action parameter is turned into an Entity by the "typeConvertManager" bean. Components
   * created without a controller fall back to the superclass parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("oldPrototype", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("oldPrototype")), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
