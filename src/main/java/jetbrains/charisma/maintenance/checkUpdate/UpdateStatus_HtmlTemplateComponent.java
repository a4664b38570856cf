/*
 * Renders an "Update Info" fieldset whose content is a child "message" component that shows the
 * latest update check result. onEnter decides once whether to show the block: setup must be
 * complete on the "amd" entity and the update checker must require checks. If so, it takes the
 * checker's recent result, registers a listener and starts a check. When the check finishes, the
 * listener writes the new result into the child's parameters and queues a refresh of that child.
 * renderTemplate and doBuildComponentTree both create or reuse the child under the name "message",
 * and onDestroy removes the listener.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class UpdateStatus_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Computed once in onEnter; it gates rendering, tree building and listener removal.
   */
  private boolean show;
  private UpdateCheckResult result;
  /**
   * Kept so onDestroy can remove the same instance it registered.
   */
  private _FunctionTypes._void_P1_E0<? super UpdateCheckResult> listener;

  public UpdateStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdateStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UpdateStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UpdateStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdateStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdateStatus", templateParameters);
  }

  public UpdateStatus_HtmlTemplateComponent() {
    super(null, null, "UpdateStatus");
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // The "amd" parameter must be an entity whose setupComplete value is non-null, because the
    // Boolean is unboxed. The && short-circuits, so the checker is not consulted when setup is
    // incomplete.
    this.show = (Boolean) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("amd")), "setupComplete", Boolean.class, null) && ((UpdateChecker) ServiceLocator.getBean("updateChecker")).isUpdateCheckRequired();
    // The listener is added before checkForUpdate, so a check that finishes quickly still reaches
    // this component.
    if (show) {
      // The first render shows whatever the checker last stored, e.g. notAvailable() before any
      // check has run.
      this.result = ((UpdateChecker) ServiceLocator.getBean("updateChecker")).getRecentResult();
      // The listener runs on the check job's thread. It updates this component's result and the
      // "message" child's parameters, then queues a command response that re-renders only that
      // child. It relies on the child already being registered under "message" by rendering.
      this.listener = new _FunctionTypes._void_P1_E0<UpdateCheckResult>() {
        public void invoke(UpdateCheckResult result) {
          // Updating the field keeps a later full render in step with the pushed result.
          UpdateStatus_HtmlTemplateComponent.this.result = result;
          ((StatusMessage_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UpdateStatus_HtmlTemplateComponent.this).get("message")).getTemplateParameters().put("result", result);
          Widget.addCommandResponseSafe(((StatusMessage_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UpdateStatus_HtmlTemplateComponent.this).get("message")), HtmlTemplate.refresh(((StatusMessage_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UpdateStatus_HtmlTemplateComponent.this).get("message"))));
        }
      };
      ((UpdateChecker) ServiceLocator.getBean("updateChecker")).addListener(listener);
      ((UpdateChecker) ServiceLocator.getBean("updateChecker")).checkForUpdate();
    }
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      // A listener exists only when show was true, so removal is limited to that case.
      if (show) {
        ((UpdateChecker) ServiceLocator.getBean("updateChecker")).removeListener(listener);
      }
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
     // When show is false nothing is emitted and no child is created.
     if (show) {
       builderContext.appendIndent();
       builderContext.append("<div class=\"jt-fieldset-wrapper\">");
       builderContext.appendNewLine();
       builderContext.increaseIndent();
       builderContext.appendIndent();
       builderContext.append("<h5 class=\"jt-fieldset-title\">Update Info</h5>");
       builderContext.appendNewLine();
       builderContext.appendIndent();
       builderContext.append("<fieldset class=\"jt-fieldset\"");
       builderContext.append(">");
 
         // Each render builds fresh parameters carrying the current result, which the listener may
         // have replaced since onEnter.
         Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
         childTemplateParameters.put("result", result);
         
         TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
         TemplateComponent childTemplateComponent;
         if (currentTemplateComponent != null) {
           String childTemplateName = "message";
           // A child from the previous render is reused by name and given the new parameters, so
           // its state survives re-renders.
           childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
           if (childTemplateComponent == null) {
             childTemplateComponent = new StatusMessage_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
           } else {
             childTemplateComponent.setTemplateParameters(childTemplateParameters);                    
           }
          } else {
            // Without a current component the child is built detached and is not registered under
            // any parent.
            childTemplateComponent = new StatusMessage_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The listener finds the child through the "message" key, so renaming it here or at the
          // template name breaks the pushed refresh.
          childTemplateComponent.setRefName("message");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child's markup is written inline between the fieldset tags.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
 
       builderContext.append("</fieldset>");
       builderContext.appendNewLine();
       builderContext.decreaseIndent();
       builderContext.appendIndent();
       builderContext.append("</div>");
       builderContext.appendNewLine();
     }
   }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors renderTemplate's child setup without emitting markup, so the component tree matches
    // what rendering produces.
    if (show) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("result", result);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "message";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);                    
          } else {
            childTemplateComponent = new StatusMessage_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // With a current component, the child is always registered under its template name,
          // "message", here.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the child is created from parameters only and is left
          // unregistered.
          childTemplateComponent = new StatusMessage_HtmlTemplateComponent(childTemplateParameters);
        }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
