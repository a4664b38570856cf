/*
 * Renders and handles an admin page for editing one workflow entity, kept under template parameter
 * "w", together with its rules. initTemplateParameters or a parent component supplies "w" and
 * "name", and onEnter turns these into a workflow entity by looking it up or creating it.
 * renderTemplate writes the HTML: a name input, one script textarea and Remove button per rule,
 * and Add Rule, Save and Revert buttons. Each input is registered with a populator that writes
 * posted text back onto the entity. The click handlers change the rule list or call
 * intermediateCommit or intermediateAbort on the current transient session, then queue a refresh
 * of this component. The component runs under a LongTransactionExecutor.
 */
package jetbrains.youtrack.workflow.ui.adminInternal;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root template component named "EditWorkflowInternal"; every entity it reads or edits is reached
 * through the "w" template parameter.
 */
public class EditWorkflowInternal_RootHtmlTemplateComponent extends TemplateComponent {


	/**
	 * Nested under a parent component with no action controller, so initTemplateParameters falls
	 * through to the superclass.
	 */
	public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
	    super(null, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Same as the parent-only constructor but without an explicit parameter map.
	 */
	public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
	    super(null, parentTemplateComponent, templateName);
	}

	/**
	 * Created from an action controller with no parent; initTemplateParameters then decodes "w"
	 * and "name" from the action's string parameters.
	 */
	public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
	    super(templateActionController, null, templateName, templateParameters);
	}

	/**
	 * Takes both an action controller and a parent; because the controller is non-null, parameters
	 * are decoded from the action.
	 */
	public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
	    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Standalone root instance with the fixed template name "EditWorkflowInternal" and
	 * caller-supplied parameters.
	 */
	public EditWorkflowInternal_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
	    super(null, null, "EditWorkflowInternal", templateParameters);
	}


	/**
	 * Standalone root instance with the fixed template name and no parameter map.
	 */
	public EditWorkflowInternal_RootHtmlTemplateComponent() {
	    super(null, null, "EditWorkflowInternal");
	}

  /**
   * Each handler is keyed by the click event name of a named widget, and the widget names match
   * the cn ref paths written in renderTemplate. Every handler ends by queuing a refresh of this
   * component, so the page is re-rendered from the entity state after the change.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addRule").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Creates a WorkflowRule named "New Rule" and links it to the workflow through the
        // aggregation pair "rules"/"workflow", so both sides of the association are set. The rule
        // is not committed until Save is clicked.
        AggregationAssociationSemantics.createOneToMany(((Entity)EditWorkflowInternal_RootHtmlTemplateComponent.this.getTemplateParameters().get("w")), "rules", "workflow", WorkflowRuleImpl.constructor("New Rule"));
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("removeRule").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the rule to detach. renderTemplate writes it as the p0 attribute of each
        // Remove button, using the typeConvertManager string form of the rule, and it is read back
        // here as an Entity.
        AggregationAssociationSemantics.removeOneToMany(((Entity)EditWorkflowInternal_RootHtmlTemplateComponent.this.getTemplateParameters().get("w")), "rules", "workflow", HtmlComponentUtil.getParameter(0, Entity.class));
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("revert").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Aborts the changes pending in the current transient session, including renames, script
        // edits and added or removed rules. The refresh then re-renders the restored state.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Commits the pending changes first. Only after that are the refresh and the "Saved" info
        // message queued, in that order, as two separate command responses.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditWorkflowInternal_RootHtmlTemplateComponent.this, "Saved"));
      }
    }));
  }

  /**
   * Selects the LongTransactionExecutor for this component's requests.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(final Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Page title is "Workflow | " followed by the application name from the centralManager bean.
    // For example, an application named "Tracker" gives "Workflow | Tracker".
    MapSequence.fromMap(templateParameters).put("title", "Workflow | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(final TBuilderContext builderContext) {
    // Grants access only when the workflow in "w" reports it is accessible for the UPDATE
    // operation. The entity is wrapped as a WorkflowImpl through DnqUtils and then passed to
    // isAccessible as the target.
    return ((WorkflowImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "Workflow")).isAccessible(OperationImpl.UPDATE.get(), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")));
  }
  
  @Override
  protected void onEnter() {
    // Resolves "w" in three cases. A "w" that is already set is kept. Otherwise a non-empty "name"
    // is looked up, and a miss throws PageNotFoundException; for example, name "deploy" with no
    // match gives "Can't find workflow deploy". A null or empty name creates a fresh workflow
    // named "New Workflow".
    if(EntityOperations.equals((Entity)getTemplateParameters().get("w"), null)) {
      if(StringUtils.isNotEmpty((String)getTemplateParameters().get("name"))) {
        // The lookup result is stored back into the parameter map, so later calls and renders read
        // the found entity from "w".
        getTemplateParameters().put("w", WorkflowImpl.find((String)getTemplateParameters().get("name")));
        if(EntityOperations.equals((Entity)getTemplateParameters().get("w"), null)) {
          throw new PageNotFoundException("Can't find workflow " + (String)getTemplateParameters().get("name"));
        }
      } else {
        getTemplateParameters().put("w", WorkflowImpl.constructor("New Workflow"));
      }
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id is taken from an "id" parameter scoped to the editWorkfloePanel input name.
    // Registering it as the refresh element id lets refresh responses target this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWorkfloePanel"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, nothing more is written for this call.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this element's ref path within the component; event widgets such as
    // the buttons are addressed the same way.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editWorkfloePanel"));
    builderContext.append("\"");
                
    // Adds the template parameter attributes to the element being opened, here the outer panel
    // div.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId yields the id for this element; it is HTML-escaped before being written into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWorkfloePanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Workflow ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The workflow name is read as a String property with no default and escaped for the panel
    // title.
    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "name", String.class, null))));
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
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfNameLabel"));
    builderContext.append("\"");
                
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the id parameter string derived for the wfName input, so the
    // label points at that field.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName")));
    builderContext.append("\">Workflow name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name comes from the wfName labeled input name, as resolved through ParameterUtil,
    // so the posted value can be matched back to this field.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfName"));
    builderContext.append("\"");
                
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Registers a bound value that starts from the stored workflow name. Its populator later sets
    // "name" on the entity in "w" from the posted string and records a field binding for that
    // entity id and field. The populator's builderContext parameter shadows the outer one, so "w"
    // is read again from the component at populate time. The string that registerInputValue
    // returns is escaped into the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "name", String.class, null)), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = ((BoundValue<String>)_bv);
            PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "name", __bv.getParameterValue(String.class), String.class);
            __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")).getId(), "name"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The raw model link is written only when the workflow has a "model" entity linked; otherwise
    // the description div stays empty.
    if(!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "model"), null))) {
      builderContext.appendIndent();
      builderContext.append("Raw model file: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The link target is the persistent file URL of the model entity; the last argument is
      // Boolean.TRUE.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "model"), null, null, Boolean.valueOf(true))));
      builderContext.append("\">");
      // The link text is the model entity's "name" property, escaped.
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "model"), "name", String.class, null))));
      builderContext.append("</a>");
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
    // Iterates the workflow's "rules" as WorkflowRule entities. Ids, input names and p0 attributes
    // inside the loop are all qualified with r, so each rule gets its own label, textarea and
    // Remove button. When there are no rules, only the empty wrapper divs are written.
    for(Entity r : new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "rules"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Rule name: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The rule name is shown only as heading text; the page has no input for editing it.
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(r, "name", String.class, null))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rfScriptLabel"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 stores the rule's typeConvertManager string form, the same encoding used to identify
      // the rule on its Remove button.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\"");
                      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Passing r to checkId keeps the label id distinct per rule.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScriptLabel"), r)));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute targets the rfScript id for this same rule r, so it pairs the label with
      // that rule's textarea.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), r));
      builderContext.append("\">Rule script</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<textarea");
      builderContext.append(" name=\"");
      // The textarea name is qualified with r, so posted scripts from several rules stay apart.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), r)));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rfScript"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\"");
                      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), r)));
      builderContext.append("\"");
      builderContext.append(" rows=\"");
      // The textarea is 40 rows tall; the width is fixed inline below.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(40)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 777px\"");
      builderContext.append(">");
      // Binds the textarea to the rule's "script" blob, read as a string. The populator writes
      // posted text through setBlobWithFixedNewlines and records a field binding on r's "script".
      // The loop variable r is captured directly, so each populator updates only its own rule.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.getBlobAsString(r, "script"), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = ((BoundValue<String>)_bv);
          PrimitiveAssociationSemantics.setBlobWithFixedNewlines(r, "script", __bv.getParameterValue(String.class));
          __bv.addFieldBinding(EntityFieldHandler.create(r.getId(), "script"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), true, new Object[]{r}), false)));
      builderContext.append("</textarea>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      // The Remove button's ref path is the removeRule widget, whose handler reads this button's
      // p0 as parameter 0.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeRule"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\"");
                      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeRule"), r)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Remove</button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The bottom bar holds the three actions that act on the whole workflow, so none of them
    // carries a p0 parameter.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // Add Rule triggers the addRule handler, which appends a "New Rule" entry and refreshes the
    // page.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRule"));
    builderContext.append("\"");
                
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRule"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Add Rule</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // Save triggers intermediateCommit, then a refresh and an info message.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
                
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // Revert triggers intermediateAbort, then a refresh.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revert"));
    builderContext.append("\"");
                
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revert"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Revert</button>");
    builderContext.appendNewLine();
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
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller, parameters are built from the action's string parameters. "w" is
    // decoded to an Entity and "name" to a String through the typeConvertManager bean. Otherwise
    // the superclass decides.
    TemplateActionController action = templateActionController;
    if (action != null) {
      // A StringHashMap holds only these two keys; onEnter then fills in or replaces "w".
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("w", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("w")), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("name", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("name")), String.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
