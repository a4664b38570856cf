/*
 * Renders the admin list of workflows as an HTML table, one row per workflow sorted by name, and
 * handles the actions offered in each row. renderTemplate writes a container div and, when any
 * workflow exists, a table whose cells hold child components for the name, rules and project
 * usages. Each row also gets an auto-attach checkbox and Attach, Export and Delete links, each
 * link shown only when the user has the needed rights. A project-selection dialog child is always
 * appended after the table, and doBuildComponentTree builds the same children without writing
 * markup. Handlers registered in initEventHandlers open that dialog, store the autoAttach flag, or
 * call delete, while the odd field, reset before every render and flipped by isOdd, drives row
 * striping.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Callers may attach this component under a parent component, under an action controller, under
 * both, or under neither, through the constructors below.
 */
public class WorkflowContainer_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Row parity for striping. It is reset to true by initTemplateProperties and before each render,
   * then inverted once per table row by isOdd, so the first row reads false and gets no odd class.
   */
  private boolean odd;


  /**
   * The constructors differ only in which of controller and parent they pass to the superclass;
   * the ones given no parent or controller also fix the template name.
   */
  public WorkflowContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public WorkflowContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public WorkflowContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public WorkflowContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With neither controller nor parent, the template name defaults to WorkflowContainer; the
   * parameterless variant below does the same without template parameters.
   */
  public WorkflowContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowContainer", templateParameters);
  }
  public WorkflowContainer_HtmlTemplateComponent() {
    super(null, null, "WorkflowContainer");
  }

  /**
   * The widget names attach and autoAttach match the cn references that renderTemplate writes on
   * the Attach link and on each checkbox. The Delete link is served by a method-call event path
   * instead of a widget.
   */
  protected void initEventHandlers() {
      // Resetting odd before each render makes striping restart at the first row every time,
      // instead of carrying parity over from an earlier render.
      beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          odd = true;
        }
      };
      // Parameter 0 is read as the row's workflow entity, which renderTemplate writes as p0 on the
      // link. It is handed to the child registered as SelectProjectsDialog, which both render
      // paths always create under that name.
      addEventHandler(new TemplateEventHandler(getWidget("attach").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((SelectProjectsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(WorkflowContainer_HtmlTemplateComponent.this).get("SelectProjectsDialog")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class));
        }
      }));
      addEventHandler(new TemplateEventHandler(getWidget("autoAttach").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The entity is kept in a final local so that the access-check closure below can use it.
          final Entity wf = HtmlComponentUtil.getParameter(0, Entity.class);
          // The rights check comes before the checkbox value is read or stored, so the flag is
          // only written after checkAccess has been given the UPDATE check for this workflow.
          UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
            public Boolean invoke() {
              return ((WorkflowImpl)DnqUtils.getPersistentClassInstance(wf, "Workflow")).isAccessible(OperationImpl.UPDATE.get(), wf);
            }
          }, "No rights to update workflow.");
          // Reads the submitted checkbox state through a widget name derived from autoAttach and
          // this workflow, so each row's checkbox is read separately.
          Boolean aAttach = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("autoAttach", HtmlComponentUtil.getParameter(0, Entity.class))).getWidgetId(), Boolean.class);
          // Stores the new value on the workflow entity. This handler sends back only a message
          // and no refresh, since the checkbox on the page already shows the new state.
          PrimitiveAssociationSemantics.set(HtmlComponentUtil.getParameter(0, Entity.class), "autoAttach", aAttach, Boolean.class);
          // Builds the message prefix from the workflow's stored name property.
          String wfName = "Workflow " + PrimitiveAssociationSemantics.get(HtmlComponentUtil.getParameter(0, Entity.class), "name", String.class, null);
          // Picks the confirmation text. For a workflow named Due Dates, checking the box shows
          // Workflow Due Dates is auto-attached, and unchecking it shows Workflow Due Dates is not
          // auto-attached.
          if (aAttach) {
            Widget.addCommandResponseSafe(WorkflowContainer_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(WorkflowContainer_HtmlTemplateComponent.this, wfName + " is auto-attached"));
          } else {
            Widget.addCommandResponseSafe(WorkflowContainer_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(WorkflowContainer_HtmlTemplateComponent.this, wfName + " is not auto-attached"));
          }        
        }
      }));
      // The workflow is taken from the __param__w event parameter. delete performs its own rights
      // check, so this handler does none.
      addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
        public void handle() {
          WorkflowContainer_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__w", Entity.class));
        }
      });
  }

  /**
   * isOdd and delete use the executor set here to decide whether to join the current thread's
   * session or to open their own.
   */
  protected void createExecutor() {
      this.executor = new InheritTransactionExecutor();
  }

  /**
   * Parity starts at true so that the first isOdd call yields false, the same as the reset done
   * before each render.
   */
  protected void initTemplateProperties() {
      odd = true;
    }

  /**
   * The dialog child is emitted even when the table is skipped, so the div always contains it.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // The element id is computed first and registered as this component's refresh element before
      // anything else happens.
      String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfContainer"));
      setRefreshElementId(id);
      // This check comes after setRefreshElementId, so the id is registered even when
      // tryRenderHidden handles the output and the method returns early.
      if(tryRenderHidden(rootMap, builderContext, id)) {
        return;
      } 
      builderContext.appendIndent();builderContext.append("<div"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfContainer")); builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfContainer")))); builderContext.append("\"");builderContext.append(">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The table, header included, is written only when the Workflow query is non-empty. With no
      // workflows, the div holds only the dialog.
      if(!(QueryOperations.isEmpty(QueryOperations.queryGetAll("Workflow")))) {
        builderContext.appendIndent();builderContext.append("<table class=\"table\">");builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The column widths add up to 100% (45 + 10 + 15 + 11 + 19), one width for each of the
        // five header cells below.
        builderContext.appendIndent();builderContext.append("<col width=\"45%\"/>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<col width=\"10%\"/>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<col width=\"15%\"/>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<col width=\"11%\"/>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<col width=\"19%\"/>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<thead>");builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<tr>");builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<th>Workflow</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th>Rules</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th>Usages</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">Auto Attach</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th>&nbsp;</th>");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</thead>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<tbody>");builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Rows follow the workflows sorted by their name property, and the same query and sort are
        // repeated in doBuildComponentTree.
        for(Entity w : QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true))) {
          // isOdd is called once per row, so each row flips the parity: the first row gets an
          // empty class, the second gets odd, the third empty again, and so on.
          builderContext.appendIndent();builderContext.append("<tr"); builderContext.append(" class=\""); if (((WorkflowContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()){ builderContext.append("odd"); } builderContext.append("\"");builderContext.append(">");builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("<td>");
          // Each cell follows the same pattern. It builds a parameter map, reuses the context's
          // old child of this name (only refreshing its parameters) or creates a new one,
          // registers it under its template name, and builds it in place.
          Map<String, Object> childTemplateParameters = new StringHashMap();childTemplateParameters.put("workflow", w);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if(currentTemplateComponent != null) {
            // The child name is derived from the prefix and the workflow, so each row gets its own
            // name cell instead of all rows sharing one.
            String childTemplateName = ParameterUtil.getParameterString("name", w);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if(childTemplateComponent == null) {
              childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the child is created without a parent and is not
            // registered below, but its output is still appended.
            childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("name");
          // The call parameter ties this child to the current row's workflow, while the ref name
          // is the same for every row.
          childTemplateComponent.setCallParam(w);
          TemplateComponent prevChildTemplateComponent_0 = builderContext.getCurrentTemplateComponent();
          if(prevChildTemplateComponent_0 != null) {
            prevChildTemplateComponent_0.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td>");
          // The rules cell receives the workflow's rules to-many link, wrapped as an iterable
          // typed WorkflowRule.
          childTemplateParameters = new StringHashMap();childTemplateParameters.put("rules", new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(w, "rules")));
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if(currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("rules", w);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if(childTemplateComponent == null) {
              childTemplateComponent = new Rules_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Rules_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("rules");
          childTemplateComponent.setCallParam(w);
          TemplateComponent prevChildTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
          if(prevChildTemplateComponent_1 != null) {
            prevChildTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td>");
          // Project usages come already sorted from the workflow's persistent class, and
          // defaultTab is passed as Workflow.
          childTemplateParameters = new StringHashMap();childTemplateParameters.put("projects", ((WorkflowImpl)DnqUtils.getPersistentClassInstance(w, "Workflow")).getProjectsUsagesSorted(w));
          childTemplateParameters.put("defaultTab", "Workflow");
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if(currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("pu", w);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if(childTemplateComponent == null) {
              childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("pu");
          childTemplateComponent.setCallParam(w);
          TemplateComponent prevChildTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
          if(prevChildTemplateComponent_2 != null) {
            prevChildTemplateComponent_2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td class=\"align-center\">");builderContext.appendNewLine();
          builderContext.increaseIndent();
          // The checkbox name, id and p0 all include the workflow, so each row's box is distinct.
          // It is marked checked when the input value registered for it converts to true; that
          // value is seeded from the stored autoAttach property.
          builderContext.appendIndent();builderContext.append("<input"); builderContext.append(" name=\""); builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttach"), new Object[]{w}))); builderContext.append("\""); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoAttach")); builderContext.append("\""); builderContext.append(" p0=\""); builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(w))); builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttach"), w))); builderContext.append("\""); builderContext.append(" class=\"jt-input\""); builderContext.append(" type=\"checkbox\""); if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>((Boolean)PrimitiveAssociationSemantics.get(w, "autoAttach", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttach"), true, new Object[]{w}), false))){ builderContext.append(" checked=\"checked\""); } builderContext.append("/>");builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td class=\"align-right\">");builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Attach and Export are shown only to users with UPDATE access on this workflow. The
          // checkbox is shown regardless, and its handler runs the same check when it is clicked.
          if (((WorkflowImpl)DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(OperationImpl.UPDATE.get(), w)){
            builderContext.appendIndent();builderContext.append("<a"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attach")); builderContext.append("\""); builderContext.append(" p0=\""); builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(w))); builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attach"), w))); builderContext.append("\""); builderContext.append(" title=\""); builderContext.append(HtmlStringUtil.html("Attach workflow to project")); builderContext.append("\""); builderContext.append(" href=\"javascript:void(0)\">Attach</a>");builderContext.appendNewLine();
            builderContext.appendIndent();builderContext.append("<span"); builderContext.append(" class=\"lightText\"");builderContext.append(">");builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
            builderContext.appendIndent();builderContext.append(" | ");builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</span>");builderContext.appendNewLine();
            // Export links to the WorkflowDistributive dispatch action with fileName set to the
            // workflow name plus .zip; for example, Due Dates becomes Due Dates.zip.
            builderContext.appendIndent();builderContext.append("<a"); builderContext.append(" title=\""); builderContext.append(HtmlStringUtil.html("Export workflow distributive")); builderContext.append("\""); builderContext.append(" href=\""); builderContext.append(HtmlStringUtil.html((UrlUtil.getDispatchActionUrl("WorkflowDistributive", "fileName", new QueryParameter("fileName", PrimitiveAssociationSemantics.get(w, "name", String.class, null)+".zip", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))))));
builderContext.append("\">"); builderContext.append("Export"); builderContext.append("</a>");builderContext.appendNewLine();
          }
          // Delete has its own gate on DELETE access, separate from the UPDATE gate above, and
          // delete checks it again when invoked.
          if (((WorkflowImpl)DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(OperationImpl.DELETE.get(), w)){
            builderContext.appendIndent();builderContext.append("<span"); builderContext.append(" class=\"lightText\"");builderContext.append(">");builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
            builderContext.appendIndent();builderContext.append(" | ");builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</span>");builderContext.appendNewLine();
            // The Delete link carries the workflow as p0 and its name as p1, and both also go into
            // its id through checkId.
            builderContext.appendIndent();builderContext.append("<a"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete")); builderContext.append("\""); builderContext.append(" p0=\""); builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(w))); builderContext.append("\""); builderContext.append(" p1=\""); builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(w, "name", String.class, null)))); builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), w, PrimitiveAssociationSemantics.get(w, "name", String.class, null)))); builderContext.append("\""); builderContext.append(" title=\""); builderContext.append(HtmlStringUtil.html("Delete workflow forever.")); builderContext.append("\""); builderContext.append(" href=\"javascript:void(0)\">Delete</a>");builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</tbody>");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</table>");builderContext.appendNewLine();
      }
      // The dialog child gets an empty parameter map and a fixed name, so the Attach handler can
      // find it by SelectProjectsDialog in the children map.
      Map<String, Object> childTemplateParameters = new StringHashMap();TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "SelectProjectsDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new SelectProjectsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SelectProjectsDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("SelectProjectsDialog");
      TemplateComponent prevChildTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if(prevChildTemplateComponent_3 != null) {
        prevChildTemplateComponent_3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // the dialog is always rendered wrapped
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Built after the table so that the dialog's markup sits inside the container div, just
      // before the div closes.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    }

  /**
   * Builds the same children as renderTemplate, in the same order, with the same names and
   * parameters, but writes no markup and sets no ref names or call parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The empty check and the sort by name match renderTemplate, so one name, rules and usages
    // child is built per workflow row.
    if(!(QueryOperations.isEmpty(QueryOperations.queryGetAll("Workflow")))) {
      for(Entity w : QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();childTemplateParameters.put("workflow", w);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if(currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("name", w);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if(childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // With no current component, the child is created from its parameters alone and is
            // left unregistered.
            childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();childTemplateParameters.put("rules", new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(w, "rules")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if(currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("rules", w);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if(childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Rules_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Rules_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();childTemplateParameters.put("projects", ((WorkflowImpl)DnqUtils.getPersistentClassInstance(w, "Workflow")).getProjectsUsagesSorted(w));
          childTemplateParameters.put("defaultTab", "Workflow");
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if(currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("pu", w);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if(childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    {
      // The dialog is built whether or not any workflow exists, as in renderTemplate.
      Map<String, Object> childTemplateParameters = new StringHashMap();TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "SelectProjectsDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectProjectsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SelectProjectsDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  // flips the row parity and returns the new value
  private boolean isOdd() {
    // Uses the same transaction pattern as delete. If the thread already runs in the executor's
    // session, the work is done inline; otherwise prolog opens a session that start,
    // handleException and epilog bracket.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Worked sequence after a reset to true: row 1 gets false, row 2 true, row 3 false, so every
      // second row carries the odd class.
      odd = !odd;
      return odd;
    } catch (Throwable ex) {
      // When this call opened the transaction, a failure goes to the executor and is replaced by
      // DoNothingException. Otherwise runtime exceptions pass through unchanged and checked ones
      // are wrapped in RuntimeException.
      if (useExec) {exec.handleException(ex);throw new DoNothingException();}
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction that this call opened; a joined session is left to
      // whoever owns it.
      if (useExec) {exec.epilog(tran);}
    }
  }
  /**
   * Removes the given workflow after a DELETE rights check, then queues a refresh of this
   * container. The methodCall_delete handler calls it with the workflow taken from the event
   * parameter.
   */
  public void delete(final Entity w) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The check is ordered before the removal, inside the same transaction, so the removal only
      // follows the rights check.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((WorkflowImpl)DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(OperationImpl.DELETE.get(), w);
        }
      }, "No rights to delete workflow.");
      // Once the entity is removed, the Workflow query used by both render paths no longer returns
      // it.
      EntityOperations.remove(w);
      // Queues a refresh of this whole component as a command response, so the table is rebuilt
      // without the removed row.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExec) {exec.handleException(ex);throw new DoNothingException();}
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {exec.epilog(tran);}
    }
  }

}
