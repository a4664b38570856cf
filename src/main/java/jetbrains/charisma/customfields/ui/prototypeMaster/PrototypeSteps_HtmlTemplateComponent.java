/*
 * Builds the HTML panel for a multi-step custom field prototype form and runs the save action for
 * one of its steps. renderTemplate writes two nested divs with up to five step child components
 * inside them. doBuildComponentTree creates or reuses the same children without writing markup.
 * Steps 0 and 1 are unconditional, step 2 needs the PrototypeBuilder passed as "builder" to hold a
 * draft prototype, and steps 3 and 4 also need the draft's type to name a template for them. Each
 * step gets its own MasterCallContainer from the containers array, which onEnter fills and
 * saveStepResults later fires inside a transaction.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrototypeSteps_HtmlTemplateComponent extends TemplateComponent {
    /**
     * One call container per step, indexed by step number 0 to 4. Each is handed to its step's
     * child as the "callContainer" parameter, and saveStepResults fires the one at the given
     * index. The array is null until onEnter runs, so rendering, tree building and saving all
     * depend on onEnter having been called first.
     */
    private MasterCallContainer[] containers;

    /**
     * The constructors differ only in whether an action controller, a parent component and
     * template parameters are supplied. A missing controller or parent is passed to the superclass
     * as null.
     */
    public PrototypeSteps_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public PrototypeSteps_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public PrototypeSteps_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public PrototypeSteps_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Without an explicit template name the component uses "PrototypeSteps", here and in the
     * no-argument form below.
     */
    public PrototypeSteps_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "PrototypeSteps", templateParameters);
    }

    public PrototypeSteps_HtmlTemplateComponent() {
        super(null, null, "PrototypeSteps");
    }

    @Override
    protected void createExecutor() {
        // saveStepResults compares this executor's session with the thread's session to decide
        // whether to wrap the step save in its own prolog and epilog.
        executor = new InheritTransactionExecutor();
    }

    @Override
    protected void onEnter() {
        // A fresh set of five containers is made on each entry, one per step index. The loop bound
        // has to match both the array length and the highest step index used below, which is 4.
        containers = new MasterCallContainer[5];
        for (int i = 0; i < 5; i++) {
            containers[i] = new MasterCallContainer();
        }
    }

    /**
     * Writes the outer panel div, whose id is also the refresh element id, then renders each step
     * child in order. Every step block follows the same pattern: build the child's parameter map,
     * reuse the child built earlier under the same ref name or create a new one, attach it to the
     * current component, wrap it, and render it.
     */
    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The element id comes from the "id" template parameter, with the component's full labeled
        // input name for "steps" given as the alternative value.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("steps"));
        // This is set before the hidden check, so the refresh id is recorded even when the method
        // returns early below.
        setRefreshElementId(id);
        // When the hidden variant is rendered, none of the panel markup or step children below is
        // written.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("steps"));
        builderContext.append("\"");
        // Template parameter attributes are added between cn and id, so they end up on the outer
        // div.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId is given the same "id" key and fallback as the lookup above, and its result is
        // HTML-escaped before going into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("steps"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        // Two indent levels are opened, one per div, and the two decreaseIndent calls at the end
        // close them. Every step child is written at the inner level.
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
            // Step 0: the SelectAffectedProjectsStep child receives the same builder object this
            // component got, plus the first call container.
            final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            // The builder is read from this component's own template parameters. The cast throws
            // ClassCastException if a non-null value other than a PrototypeBuilder was passed.
            childTemplateParameters.put("builder", (PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder"));
            childTemplateParameters.put("callContainer", containers[0]);
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                // Looking the child up by ref name reuses the instance from the previous build and
                // keeps its state; only its parameters are replaced with the fresh map.
                final String childTemplateName = "step0";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            // The ref name is set on both paths, so a detached child also answers to "step0".
            childTemplateComponent.setRefName("step0");

            // Registration is skipped in the detached case, so the child then belongs to no
            // parent.
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // the wrapper attaches itself to the child component
            new AbstractWrapper(childTemplateComponent) {
                @Override
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                    // Shown unwrapped only when the current component's "stepNumber" parameter
                    // equals this step's index, 0 here. For example, with stepNumber 2 only step
                    // 2's wrapper returns true and steps 0, 1, 3 and 4 render wrapped. The value
                    // is cast to Integer and unboxed, so "stepNumber" has to be present whenever
                    // this check runs.
                    return (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber") == 0;
                }
            };
            // Rendering comes only after the child is registered and wrapped, so its wrapper is
            // already attached when the child writes its markup.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        {
            // Step 1 repeats the step 0 pattern with the SelectFieldTypeStep child, the second
            // call container, ref name "step1" and stepNumber 1.
            final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            Map<String, Object> childTemplateParameters1 = new StringHashMap();
            childTemplateParameters1.put("builder", (PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder"));
            childTemplateParameters1.put("callContainer", containers[1]);
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent2 != null) {
                final String childTemplateName = "step1";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 == null) {
                    childTemplateComponent1 = new SelectFieldTypeStep_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
                } else {
                    childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
            } else {
                childTemplateComponent1 = new SelectFieldTypeStep_HtmlTemplateComponent();
                childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
            childTemplateComponent1.setRefName("step1");

            TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
            }
            new AbstractWrapper(childTemplateComponent1) {
                @Override
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                    return (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber") == 1;
                }
            };
            TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        }
        {
            // Step 2 is written only once the builder holds a draft prototype. The absence check
            // goes through EntityOperations.equals against null.
            if (!EntityOperations.equals(((PrototypeBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), null)) {
                // Unlike steps 0 and 1, steps 2 to 4 are framed by an indent before the child's
                // output and a newline after it.
                builderContext.appendIndent();
                final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
                Map<String, Object> childTemplateParameters2 = new StringHashMap();
                childTemplateParameters2.put("builder", (PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder"));
                childTemplateParameters2.put("callContainer", containers[2]);
                TemplateComponent childTemplateComponent2;
                if (currentTemplateComponent4 != null) {
                    final String childTemplateName = "step2";
                    childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent2 == null) {
                        childTemplateComponent2 = new FieldSettingsStep_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
                    } else {
                        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent2 = new FieldSettingsStep_HtmlTemplateComponent();
                    childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                }
                childTemplateComponent2.setRefName("step2");

                TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent5 != null) {
                    currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
                }
                new AbstractWrapper(childTemplateComponent2) {
                    @Override
                    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                        return (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber") == 2;
                    }
                };
                TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
                builderContext.appendNewLine();
            }
        }
        {
            // Step 3 needs a draft and a non-null step 3 template name from the draft's type. The
            // && short-circuits, so the type is looked up only when a draft exists. The current
            // component is cast to this class, so this class has to be the one being rendered.
            if (!EntityOperations.equals(((PrototypeBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep3() != null) {
                builderContext.appendIndent();
                Map<String, Object> childTemplateParameters2 = new StringHashMap();
                // Steps 3 and 4 receive the draft prototype itself under "prototype" instead of
                // the builder, plus their own call container.
                childTemplateParameters2.put("prototype", ((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype());
                childTemplateParameters2.put("callContainer", containers[3]);
                final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
                // the step template is chosen by the prototype's type
                final String childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep3();
                TemplateComponent childTemplateComponent2;
                if (currentTemplateComponent5 != null) {
                    final String childTemplateRefName = "step3";
                    // The lookup uses the fixed ref name "step3". An existing child under that
                    // name is reused as is, without comparing its template to the name computed
                    // above.
                    childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
                    if (childTemplateComponent2 == null) {
                        // TemplateComponent.create builds the child from a template name, because
                        // the template to use is only known at runtime.
                        childTemplateComponent2 = TemplateComponent.create(childTemplateName, currentTemplateComponent5, childTemplateRefName, childTemplateParameters2);
                    } else {
                        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent2 = TemplateComponent.create(childTemplateName);
                    childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                }
                // Script dependencies for the dynamically chosen template are registered here.
                // This happens only during rendering, not in doBuildComponentTree.
                LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
                childTemplateComponent2.setRefName("step3");

                TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent6 != null) {
                    currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
                }
                new AbstractWrapper(childTemplateComponent2) {
                    @Override
                    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                        // Shown unwrapped only when stepNumber is 3, with the same unboxing
                        // requirement as the earlier steps.
                        return (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber") == 3;
                    }
                };
                TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
                builderContext.appendNewLine();
            }
        }
        {
            // Step 4 mirrors step 3, using the type's step 4 template name, the fifth call
            // container and ref name "step4". Its condition does not depend on step 3, so either
            // step can appear without the other.
            if (!EntityOperations.equals(((PrototypeBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep4() != null) {
                builderContext.appendIndent();
                Map<String, Object> childTemplateParameters2 = new StringHashMap();
                childTemplateParameters2.put("prototype", ((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype());
                childTemplateParameters2.put("callContainer", containers[4]);
                final TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
                // This is computed with the same expression as the step 4 condition above, so it
                // is non-null here.
                final String childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep4();
                TemplateComponent childTemplateComponent2;
                if (currentTemplateComponent6 != null) {
                    final String childTemplateRefName = "step4";
                    childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
                    if (childTemplateComponent2 == null) {
                        childTemplateComponent2 = TemplateComponent.create(childTemplateName, currentTemplateComponent6, childTemplateRefName, childTemplateParameters2);
                    } else {
                        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent2 = TemplateComponent.create(childTemplateName);
                    childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                }
                LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
                childTemplateComponent2.setRefName("step4");

                TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent7 != null) {
                    currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
                }
                new AbstractWrapper(childTemplateComponent2) {
                    @Override
                    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                        return (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber") == 4;
                    }
                };
                TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
                builderContext.appendNewLine();
            }
        }
        // Closes the inner content div and then the outer panel div, undoing the two indent levels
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

    /**
     * Builds the same child tree as renderTemplate, under the same conditions, without writing
     * markup or wrapping the children. Existing children are looked up by ref name and given fresh
     * parameter maps, so component state survives between builds while the builder, draft and call
     * containers are bound anew.
     */
    @Override
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        {
            {
                TemplateComponent childTemplateComponent;
                Map<String, Object> childTemplateParameters = new StringHashMap();
                childTemplateParameters.put("builder", (PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder"));
                childTemplateParameters.put("callContainer", containers[0]);
                final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                    final String childTemplateName = "step0";
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent != null) {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    } else {
                        childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    }
                    // For steps 0 to 2 in this method, registration happens only in the non-null
                    // branch and no ref name is set, whereas renderTemplate sets the ref name on
                    // every path.
                    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                } else {
                    // Here the detached child gets its parameters through the constructor, whereas
                    // renderTemplate uses the no-argument constructor followed by
                    // setTemplateParameters.
                    childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent(childTemplateParameters);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }
        }
        {
            {
                TemplateComponent childTemplateComponent;
                Map<String, Object> childTemplateParameters1 = new StringHashMap();
                childTemplateParameters1.put("builder", (PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder"));
                childTemplateParameters1.put("callContainer", containers[1]);
                final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent2 != null) {
                    final String childTemplateName = "step1";
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent != null) {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters1);
                    } else {
                        childTemplateComponent = new SelectFieldTypeStep_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
                    }
                    currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                } else {
                    childTemplateComponent = new SelectFieldTypeStep_HtmlTemplateComponent(childTemplateParameters1);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }
        }
        {
            // Same draft condition as in renderTemplate, so the built tree and the rendered output
            // include step 2 together or not at all.
            if (!EntityOperations.equals(((PrototypeBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), null)) {
                TemplateComponent childTemplateComponent2;
                Map<String, Object> childTemplateParameters2 = new StringHashMap();
                childTemplateParameters2.put("builder", (PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder"));
                childTemplateParameters2.put("callContainer", containers[2]);
                final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent4 != null) {
                    final String childTemplateName = "step2";
                    childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent2 != null) {
                        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                    } else {
                        childTemplateComponent2 = new FieldSettingsStep_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
                    }
                    currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
                } else {
                    childTemplateComponent2 = new FieldSettingsStep_HtmlTemplateComponent(childTemplateParameters2);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
            }
        }
        {
            // The step 3 condition and template name are computed exactly as in renderTemplate.
            if (!EntityOperations.equals(((PrototypeBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep3() != null) {
                TemplateComponent childTemplateComponent3;
                Map<String, Object> childTemplateParameters2 = new StringHashMap();
                childTemplateParameters2.put("prototype", ((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype());
                childTemplateParameters2.put("callContainer", containers[3]);
                final TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
                final String childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep3();
                if (currentTemplateComponent6 != null) {
                    final String childTemplateRefName = "step3";
                    childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
                    if (childTemplateComponent3 == null) {
                        childTemplateComponent3 = TemplateComponent.create(childTemplateName, currentTemplateComponent6, childTemplateRefName, childTemplateParameters2);
                    } else {
                        childTemplateComponent3.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent3 = TemplateComponent.create(childTemplateName);
                    childTemplateComponent3.setTemplateParameters(childTemplateParameters2);
                }
                // The dynamic steps get a ref name here but are not passed to
                // addChildTemplateComponent in this method. renderTemplate is where they are
                // registered.
                childTemplateComponent3.setRefName("step3");

                TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
            }
        }
        {
            // Step 4 follows the step 3 block, using the type's step 4 template name and the fifth
            // container.
            if (!EntityOperations.equals(((PrototypeBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep4() != null) {
                TemplateComponent childTemplateComponent4;
                Map<String, Object> childTemplateParameters2 = new StringHashMap();
                childTemplateParameters2.put("prototype", ((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype());
                childTemplateParameters2.put("callContainer", containers[4]);
                final TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
                final String childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).getType(((PrototypeBuilder) ((PrototypeSteps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("builder")).getDraftPrototype()).getPrototypeStep4();
                if (currentTemplateComponent7 != null) {
                    final String childTemplateRefName = "step4";
                    childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
                    if (childTemplateComponent4 == null) {
                        childTemplateComponent4 = TemplateComponent.create(childTemplateName, currentTemplateComponent7, childTemplateRefName, childTemplateParameters2);
                    } else {
                        childTemplateComponent4.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent4 = TemplateComponent.create(childTemplateName);
                    childTemplateComponent4.setTemplateParameters(childTemplateParameters2);
                }
                childTemplateComponent4.setRefName("step4");

                TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
            }
        }
    }

    /**
     * Fires one step's call container with the forward flag and returns its result; step must be 0
     * to 4, the indexes of containers. If the thread has no session, or has one other than the
     * executor's, the call runs inside the executor's own prolog, start and epilog. Otherwise it
     * runs directly in the current session.
     */
    public boolean saveStepResults(int step, boolean forward) {
        final ITransactionExecutor transactionExecutor = executor;
        TransientStoreSession session = transactionExecutor.getThreadSession();
        // reuse the thread's session if it is the executor's one, otherwise open a new transaction
        boolean useExecutor = session == null || session != transactionExecutor.getSession();
        if (useExecutor) {
            // prolog returns the session that epilog must receive in the finally block.
            session = transactionExecutor.prolog();
        }
        try {
            if (useExecutor) {
                transactionExecutor.start();
            }
            // The result is whatever the step's container reports for this flag. An index outside
            // 0 to 4 fails here and is handled like any other failure below.
            return containers[step].fire(forward);
        } catch (Throwable ex) {
            if (useExecutor) {
                // With its own transaction, the failure goes to the executor and
                // DoNothingException is thrown in its place, so callers never receive the caught
                // exception from this path.
                transactionExecutor.handleException(ex);
                throw new DoNothingException();
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            } else {
                throw new RuntimeException(ex);
            }
        } finally {
            // epilog runs on success and failure alike, but only for a transaction this method
            // opened; a joined session is left for its owner to close.
            if (useExecutor) {
                transactionExecutor.epilog(session);
            }
        }
    }
}
