/*
 * Renders the content panel of a dialog for one project custom field, taken from the
 * "projectCustomField" template parameter, and writes the chosen defaults back to it on submit.
 * onEnter looks up the workflow state machine for the field's project and prototype, keeps its
 * initial state, and builds a ProjectCustomFieldMasterInfo from the existing field. renderTemplate
 * outputs the panel markup, a workflow advice block when an initial state exists, and a child
 * template whose name comes from the prototype type's custom creator. That child receives the
 * shared info, the call container and isInsideMaster=false. doBuildComponentTree sets up the same
 * child without output, and submit applies the info's defaults inside a transaction.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.SimpleState;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ContentProjectCFDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Passed to the child template as "callContainer"; onEnter replaces it with a fresh instance, so
   * a value set through append$CallContainer before onEnter does not survive it.
   */
  private MasterCallContainer callContainer;
  /**
   * Null when WorkflowRuleImpl finds no state machine for the field's project and prototype.
   */
  private StateMachine stateMachine;
  /**
   * Null whenever stateMachine is null, so a non-null value here also means stateMachine is
   * non-null, which renderTemplate relies on when it reads the machine's name.
   */
  private SimpleState stateMachineInitialState;
  /**
   * Built in onEnter from the existing field; the same object is handed to the child template and
   * later read by submit, so edits made through the child reach submit.
   */
  private ProjectCustomFieldMasterInfo info;

  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "ContentProjectCFDialog" with no action controller and no parent
   * component.
   */
  public ContentProjectCFDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ContentProjectCFDialog", templateParameters);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent() {
    super(null, null, "ContentProjectCFDialog");
  }

  /**
   * submit takes this executor's sessions, so its behaviour depends on the executor type chosen
   * here.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter that returns this so calls can be chained.
   */
  public ContentProjectCFDialog_HtmlTemplateComponent append$CallContainer(MasterCallContainer callContainer) {
    this.callContainer = callContainer;
    return this;
  }

  @Override
  protected void onEnter() {
    callContainer = new MasterCallContainer();
    // Both the project and the prototype links are read from the same "projectCustomField" entity
    // to select the state machine.
    stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("projectCustomField")), "project"), AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("projectCustomField")), "prototype"));
    // Avoids calling getInitialState on a missing state machine.
    stateMachineInitialState = (stateMachine == null ?
      null :
      stateMachine.getInitialState()
    );
    info = ProjectCustomFieldMasterInfo.createInfoFromExistongField(((Entity) getTemplateParameters().get("projectCustomField")));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // An explicit "id" parameter overrides the default id, which is the full labeled input name
      // of "content"; the same id is registered as the refresh target.
      String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"));
      setRefreshElementId(id);
      // When tryRenderHidden returns true nothing else is written, so neither the panel nor the
      // child template is built.
      if (tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
      builderContext.append("\"");
      HtmlComponentUtil.<ContentProjectCFDialog_HtmlTemplateComponent>addTemplateParamAttributes(builderContext);
      {
        builderContext.append(" id=\"");
        // The id from checkId is HTML-escaped before it goes into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"))
        ));
        builderContext.append("\"");
      }
      {
        builderContext.append(" class=\"jt-panel\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      // Each increaseIndent here and at the nested div is matched by a decreaseIndent near the end
      // of the method, so the output indentation stays balanced.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The advice block appears only for workflow-driven fields; without a state machine the null
      // initial state skips it, so the getName calls below never see a null machine.
      if ((stateMachineInitialState != null)) {
        builderContext.appendIndent();
        builderContext.append("<div");
        {
          builderContext.append(" class=\"info-advice\"");
        }
        {
          builderContext.append(" style=\"width: 450px\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span");
        {
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Workflow-driven field"));
          builderContext.append("\"");
        }
        {
          builderContext.append(" class=\"sm-rule\"");
        }
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Workflow-driven field. Default value will be substituted by that of ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        {
          builderContext.append(" class=\"nowrap\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The machine and state names are HTML-escaped and wrapped in &quot; entities so they show
        // as quoted text.
        builderContext.append("&quot;");
        builderContext.append(HtmlStringUtil.html(stateMachine.getName()));
        builderContext.append("&quot;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" state machine. Effective initial value is ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        {
          builderContext.append(" class=\"nowrap\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("&quot;");
        builderContext.append(HtmlStringUtil.html(stateMachineInitialState.getName()));
        builderContext.append("&quot;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      {
        String childTemplateName;
        TemplateComponent childTemplateComponent;
        // The child receives three parameters: the shared info, the call container, and
        // isInsideMaster=false.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("info", ((ContentProjectCFDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).info);
        childTemplateParameters.put("callContainer", callContainer);
        childTemplateParameters.put("isInsideMaster", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // The child template name is the prototype type's custom creator, so which editor is
        // rendered depends on the field's type.
        childTemplateName = (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype"), "CustomFieldPrototype"))).getType(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype")).getCustomCreator();
        if (currentTemplateComponent != null) {
          // The reference name is read from the "cc" parameter and falls back to the prototype
          // type's name; it is used to find a child from an earlier render.
          String childTemplateRefName = ParameterUtil.getParameterString("cc", (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype"), "CustomFieldPrototype"))).getType(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype")).getName());
          // Reusing an old child keeps its component state, but its parameters are replaced so it
          // sees the current info and call container.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is created standalone and given its parameters
          // afterwards.
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The child template is chosen at run time, so its script dependencies are added here for
        // the page.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent.setRefName("cc");
        // The call parameter is the prototype type's name, the same value that serves as the
        // default reference name.
        childTemplateComponent.setCallParam((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype"), "CustomFieldPrototype"))).getType(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype")).getName());
        final TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if (parentComponent != null) {
          // Registers the child with the parent under its template name so the parent can find it
          // again.
          parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        @SuppressWarnings("UnusedDeclaration") AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return true;
          }
        };
        // Renders the child's markup into the same builder context, inside the panel-content div.
        TemplateComponent.<ContentProjectCFDialog_HtmlTemplateComponent>buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // Closes the panel-content div and then the outer panel div, undoing the two indent levels
      // opened above.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Performs the same child lookup or creation as renderTemplate, with the same parameters, ref
   * name and call parameter, but writes no markup, adds no script dependencies and does not
   * register the child with a parent; the two must stay in step so both paths build the same
   * child.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      String childTemplateName;
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("info", ((ContentProjectCFDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).info);
      childTemplateParameters.put("callContainer", callContainer);
      childTemplateParameters.put("isInsideMaster", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      childTemplateName = (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype"), "CustomFieldPrototype"))).getType(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype")).getCustomCreator();
      if (currentTemplateComponent != null) {
        String childTemplateRefName = ParameterUtil.getParameterString("cc", (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype"), "CustomFieldPrototype"))).getType(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype")).getName());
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
      childTemplateComponent.setRefName("cc");
      childTemplateComponent.setCallParam((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype"), "CustomFieldPrototype"))).getType(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectCustomField")), "prototype")).getName());
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }


  public void submit() {
    // The executor comes from createExecutor.
    ITransactionExecutor txExecutor = executor;
    // use current transaction if possible
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    // useExecutor is false only when the thread already has a session and it is the executor's own
    // session; for example, a call made inside that session's transaction applies the defaults
    // there without starting or ending a transaction.
    final boolean useExecutor = !(txSession != null && txSession == txExecutor.getSession());
    // prolog is called only when this method manages the transaction, and its session is handed to
    // epilog in the finally block.
    TransientStoreSession currentSession = (useExecutor ? txExecutor.prolog() : txSession);
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // Reads the defaults that the child template edited in info and writes them to the field
      // entity.
      info.getDefaultsInfo().apply(((Entity) getTemplateParameters().get("projectCustomField")));
    } catch (Throwable ex) {
      if (useExecutor) {
        // With a transaction of its own, the executor handles the failure and DoNothingException
        // is thrown to the caller instead of the original exception.
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog did, whether the apply succeeded or failed.
      if (useExecutor) {
        txExecutor.epilog(currentSession);
      }
    }
  }


  /**
   * Null-tolerant static accessor; it returns null for a null instance instead of throwing.
   */
  public static MasterCallContainer get$CallContainer(ContentProjectCFDialog_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.callContainer;
    }
    return null;
  }

  /**
   * Returns the value it stored, or null without storing anything when the instance is null.
   */
  public static MasterCallContainer set$CallContainer(ContentProjectCFDialog_HtmlTemplateComponent instance, MasterCallContainer value) {
    if (instance != null) {
      instance.callContainer = value;
      return value;
    }
    return null;
  }
}
