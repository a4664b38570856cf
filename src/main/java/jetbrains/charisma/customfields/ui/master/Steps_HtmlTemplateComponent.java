/*
 * Renders a multi-step wizard panel for setting up a custom field, and keeps one
 * MasterCallContainer per step so that each step's child component and this component's navigation
 * methods share the same container. onEnter defaults startWithProjectStep and creates the four
 * containers. renderTemplate writes the panel markup and builds the step children into it, while
 * doBuildComponentTree makes the same step decisions but only builds the children's component
 * trees. Step 1 is a fixed prototype-selection or project-selection component, and steps 2 to 4
 * are chosen by template name from the field type reached through the info parameter.
 * saveStepResults fires one step's container and canGoForward decides from stepNumber, both inside
 * the executor's transaction unless the current thread already holds its session.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.exodus.core.util.StringHashMap;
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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Steps_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * One container per wizard step, indexed by step number minus one: slot 0 goes to whichever step
   * 1 component is chosen, slot 1 to step 2, slot 2 to step 3 and slot 3 to step 4. The field is
   * null until onEnter runs, so rendering, building the tree or calling saveStepResults before
   * that would fail with NullPointerException.
   */
  private MasterCallContainer[] containers;

  /**
   * The constructors forward to TemplateComponent. The forms without a controller pass null for
   * it, and the forms without a parent pass null for the parent.
   */
  public Steps_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Steps_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Steps_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Steps_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * When no template name is given, the name is fixed to Steps and both the controller and the
   * parent are null.
   */
  public Steps_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Steps", templateParameters);
  }

  public Steps_HtmlTemplateComponent() {
    super(null, null, "Steps");
  }

  @Override
  protected void createExecutor() {
    // saveStepResults and canGoForward read this executor to decide whether to open their own
    // transaction or run inside the thread's current one.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Defaults startWithProjectStep to false so that the Boolean unboxing in renderTemplate and
    // doBuildComponentTree never meets null. An explicit true or false from the caller is kept.
    if (getTemplateParameters().get("startWithProjectStep") == null) {
      getTemplateParameters().put("startWithProjectStep", false);
    }
    // A fresh set of four containers is made on every entry, so anything held by containers from
    // an earlier entry is no longer reachable from here. The array length must match the four
    // steps that saveStepResults indexes.
    this.containers = new MasterCallContainer[]{
      new MasterCallContainer(),
      new MasterCallContainer(),
      new MasterCallContainer(),
      new MasterCallContainer()
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Resolves the element id through ParameterUtil from the key id, with the full labeled input
    // name of steps as the second argument. It is stored as the refresh element id before the
    // hidden check, so a hidden render still records it.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("steps"));
    setRefreshElementId(id);
    //if template call detached, there is no need to render anything
    if (tryRenderHidden(rootMap, builderContext, id)) {
      // Returns before any markup is written or any step child is created or reused.
      return;
    }
    
    {
      // Captured once; every step guard below reads info and startWithProjectStep from this
      // component, cast to Steps_HtmlTemplateComponent.
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute carries the reference path of the steps label. The id value goes through
      // checkId and is HTML-escaped before it is written.
      builderContext.append(currentTemplateComponent.getRefPath("steps"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      {
        String attrValue = builderContext.checkId("id", currentTemplateComponent.getFullLabeledInputName("steps"));
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(attrValue));
        builderContext.append("\"");
      }
      // Opens an outer jt-panel div and then an inner jt-panel-content div, each raising the
      // indent. The two decreases and closing tags at the end must stay paired with these.
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      
      
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        // Unboxes startWithProjectStep, which relies on the default set in onEnter. False selects
        // the prototype-selection step and true the project-selection step; both receive container
        // slot 0.
        if (((Boolean) currentTemplateComponent.getTemplateParameters().get("startWithProjectStep")) == false) {
          builderContext.appendIndent();
          // Each render builds a new parameter map holding the shared info object and this step's
          // container.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent1).getTemplateParameters().get("info")));
          childTemplateParameters.put("callContainer", containers[0]);
          final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent2 != null) {
            final String childTemplateName = "step1";
            // If the builder still holds the step1 child from the previous build, it is reused and
            // only its parameters are replaced, so its own state survives a re-render. Otherwise a
            // new component is created with the builder's current component as its parent.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new SelectPrototypeStep_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, the child is created detached and receives its parameters
            // through the setter.
            childTemplateComponent = new SelectPrototypeStep_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The reference name is set in both branches. The child is then registered under its
          // template name with the current component, when one exists.
          childTemplateComponent.setRefName("step1");
          final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The anonymous wrapper's shouldRenderUnWrapped answers true only when the current
          // component's stepNumber is 1. stepNumber must hold an Integer, because a null value
          // throws NullPointerException on unboxing.
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
              return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 1;
            }
          };
          // Builds the child and writes its markup into the same builder, then ends the line.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent1).getTemplateParameters().get("info")));
          childTemplateParameters.put("callContainer", containers[0]);
          final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent2 != null) {
            // This branch mirrors the prototype branch. It uses
            // SelectProjectStep_HtmlTemplateComponent, and step1Project serves both as the reuse
            // key and as the reference name.
            final String childTemplateName = "step1Project";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new SelectProjectStep_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new SelectProjectStep_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("step1Project");
          final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
              return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 1;
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
      }
      {
        final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        // Step 2 is built only once info has a prototypeInfo, whatever the current stepNumber is.
        // Its wrapper predicate tests stepNumber against 2.
        if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo() != null) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent4).getTemplateParameters().get("info")));
          childTemplateParameters.put("callContainer", containers[1]);
          // isInsideMaster is passed as true to steps 2 and 4 only, never to step 1 or step 3.
          childTemplateParameters.put("isInsideMaster", true);
          final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
          // The child template name comes from getProjectStep2 on the field type that InfoUtil
          // derives from info. The concrete component therefore depends on the field type and is
          // created by name through TemplateComponent.create.
          String childTemplateName = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent4).getTemplateParameters().get("info"))).getProjectStep2();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent5 != null) {
            // The reuse key is resolved through ParameterUtil from step2, with the field type's
            // name as the second argument. The same type name is set as the child's call parameter
            // further down.
            String childTemplateRefName = ParameterUtil.<String>getParameterString("step2", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent4).getTemplateParameters().get("info"))).getName());
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent5, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // In the detached case the child is created from the template name alone, and its
            // parameters are set afterwards.
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // Registers the script dependencies of the dynamically chosen template name with the
          // builder before the child is built.
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
          childTemplateComponent.setRefName("step2");
          childTemplateComponent.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent4).getTemplateParameters().get("info"))).getName());
          final TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent6 != null) {
            currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
              return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 2;
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
      }
      {
        final TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        // Step 3 is built only while stepNumber is exactly 3, whereas steps 2 and 4 are built
        // whenever their other guards hold. For example, at stepNumber 2 with a prototype that
        // defines a fourth step, the output holds steps 1, 2 and 4 but not step 3.
        if (((Integer) currentTemplateComponent7.getTemplateParameters().get("stepNumber")) == 3) {
          if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo() != null) {
            // The presence check reads getProjectStep3 from the prototype's type. The template
            // name used for creation below comes from InfoUtil.getFieldType(info).
            if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep3() != null) {
              builderContext.appendIndent();
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info")));
              // Step 3 receives container slot 2 and no isInsideMaster flag.
              childTemplateParameters.put("callContainer", containers[2]);
              final TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
              String childTemplateName = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info"))).getProjectStep3();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent8 != null) {
                String childTemplateRefName = ParameterUtil.<String>getParameterString("step3", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info"))).getName());
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent8, childTemplateRefName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = TemplateComponent.create(childTemplateName);
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              // As for step 2, script dependencies are added for the template name resolved at
              // render time.
              LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
              childTemplateComponent.setRefName("step3");
              childTemplateComponent.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info"))).getName());
              final TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent9 != null) {
                currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              new AbstractWrapper(childTemplateComponent) {
                public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
                  return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 3;
                }
              };
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              builderContext.appendNewLine();
            }
          }
        }
      }
      {
        final TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
        // Step 4 needs a prototype whose type defines getProjectStep4. It receives container slot
        // 3 and isInsideMaster true.
        if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo() != null) {
          if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep4() != null) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent10).getTemplateParameters().get("info")));
            childTemplateParameters.put("callContainer", containers[3]);
            childTemplateParameters.put("isInsideMaster", true);
            final TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
            String childTemplateName = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent10).getTemplateParameters().get("info"))).getProjectStep4();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent11 != null) {
              // The reuse key is resolved from step4 with the field type's name as the second
              // argument, in the same way as for steps 2 and 3.
              String childTemplateRefName = ParameterUtil.<String>getParameterString("step4", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent10).getTemplateParameters().get("info"))).getName());
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
              if (childTemplateComponent == null) {
                childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent11, childTemplateRefName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = TemplateComponent.create(childTemplateName);
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
            childTemplateComponent.setRefName("step4");
            childTemplateComponent.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent10).getTemplateParameters().get("info"))).getName());
            final TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent12 != null) {
              currentTemplateComponent12.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            new AbstractWrapper(childTemplateComponent) {
              public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
                // This wrapper predicate is true only for stepNumber 4.
                return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 4;
              }
            };
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
        }
      }
      
      // Closes the inner content div and then the outer panel div, undoing both indent increases
      // made at the start.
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
   * Repeats the four step decisions of renderTemplate with the same guards, parameters, reuse keys
   * and container slots, but only calls buildComponentTree on each child. It appends no markup,
   * adds no script dependencies and creates no wrappers. Any change to step selection in
   * renderTemplate has to be repeated here to keep the two trees alike.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      {
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        // As in renderTemplate, this unboxing depends on onEnter having defaulted
        // startWithProjectStep.
        if (((Boolean) currentTemplateComponent.getTemplateParameters().get("startWithProjectStep")) == false) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent1).getTemplateParameters().get("info")));
          childTemplateParameters.put("callContainer", containers[0]);
          final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent2 != null) {
            final String childTemplateName = "step1";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            // The reuse test is written the other way round from renderTemplate but has the same
            // effect: an old step1 child keeps its identity and only receives the new parameters.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new SelectPrototypeStep_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
            }
            // Here registration with the current component happens inside the non-null branch. The
            // detached case uses the constructor that takes the parameter map instead of the
            // setter.
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new SelectPrototypeStep_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        } else {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent1).getTemplateParameters().get("info")));
          childTemplateParameters.put("callContainer", containers[0]);
          final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent2 != null) {
            final String childTemplateName = "step1Project";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new SelectProjectStep_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // The detached project-selection child likewise gets its parameters through the
            // constructor.
            childTemplateComponent = new SelectProjectStep_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      {
        final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        // Step 2's tree is built whenever a prototype is chosen, matching the render guard.
        if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo() != null) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent3).getTemplateParameters().get("info")));
          childTemplateParameters.put("callContainer", containers[1]);
          childTemplateParameters.put("isInsideMaster", true);
          final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
          String childTemplateName = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent3).getTemplateParameters().get("info"))).getProjectStep2();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent4 != null) {
            String childTemplateRefName = ParameterUtil.<String>getParameterString("step2", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent3).getTemplateParameters().get("info"))).getName());
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent4, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // For steps 2 to 4 this method sets the reference name and the call parameter but makes
          // no addChildTemplateComponent call, unlike step 1.
          childTemplateComponent.setRefName("step2");
          childTemplateComponent.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent3).getTemplateParameters().get("info"))).getName());
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      {
        final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        // stepNumber is unboxed here as well, so it must be set before the tree is built. Only the
        // value 3 adds the step 3 tree.
        if (((Integer) currentTemplateComponent5.getTemplateParameters().get("stepNumber")) == 3) {
          if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo() != null) {
            if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep3() != null) {
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent5).getTemplateParameters().get("info")));
              childTemplateParameters.put("callContainer", containers[2]);
              final TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
              String childTemplateName = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent5).getTemplateParameters().get("info"))).getProjectStep3();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent6 != null) {
                String childTemplateRefName = ParameterUtil.<String>getParameterString("step3", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent5).getTemplateParameters().get("info"))).getName());
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent6, childTemplateRefName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = TemplateComponent.create(childTemplateName);
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              childTemplateComponent.setRefName("step3");
              childTemplateComponent.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent5).getTemplateParameters().get("info"))).getName());
              TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }
          }
        }
      }
      {
        final TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo() != null) {
          // The guards for step 4 match renderTemplate: a prototype must exist and its type must
          // define a fourth project step.
          if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep4() != null) {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info")));
            childTemplateParameters.put("callContainer", containers[3]);
            childTemplateParameters.put("isInsideMaster", true);
            final TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
            String childTemplateName = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info"))).getProjectStep4();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent8 != null) {
              String childTemplateRefName = ParameterUtil.<String>getParameterString("step4", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info"))).getName());
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
              if (childTemplateComponent == null) {
                childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent8, childTemplateRefName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = TemplateComponent.create(childTemplateName);
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("step4");
            childTemplateComponent.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) currentTemplateComponent7).getTemplateParameters().get("info"))).getName());
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
      
    }
  }

  
  /**
   * Fires the given step's container with the forward flag and returns its boolean result. step is
   * 1-based, so step 2 fires containers[1], the container handed to the step 2 child. A step
   * outside 1 to 4 raises ArrayIndexOutOfBoundsException, which the catch below treats like any
   * other failure.
   */
  public  boolean saveStepResults(int step, boolean forwarde) {
    ITransactionExecutor txExecutor = Steps_HtmlTemplateComponent.this.executor;
    // The thread's session is compared by identity with the executor's own session.
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    // When the thread already holds the executor's session, the work runs inline in that
    // transaction. Otherwise prolog opens a session, start begins the transaction, and epilog in
    // finally closes it using the session that prolog returned.
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      return containers[step - 1].fire(forwarde);
    } 
    catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction opened by this call, on success and on failure alike.
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  
  /**
   * Reports whether the wizard may advance from the current stepNumber, using the same transaction
   * and exception handling as saveStepResults.
   */
  public  boolean canGoForward() {
    ITransactionExecutor txExecutor = Steps_HtmlTemplateComponent.this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // stepNumber must hold an Integer. A missing value throws NullPointerException on unboxing,
      // which the catch then passes to the executor or rethrows.
      switch (((Integer) this.getTemplateParameters().get("stepNumber"))) {
        case 1:
          // select prototype
          return true;
        case 2:
          // From step 2, advancing is allowed only when the field type of info defines a third
          // project step. For example, a type whose getProjectStep3 returns null cannot advance
          // from step 2.
          return InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info"))).getProjectStep3() != null;
        case 3:
          // project step 3
          return true;
        // Four containers exist, so step 4 is the last and going forward is refused.
        case 4:
          // project step 4
          return false;
        // Any other value, including 0 or 5, allows advancing.
        default:
          return true;
      }
    } 
    catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
