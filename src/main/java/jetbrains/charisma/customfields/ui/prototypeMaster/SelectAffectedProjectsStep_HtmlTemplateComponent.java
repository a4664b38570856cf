/*
 * Renders a wizard step where the user chooses which of a custom field prototype's projects a
 * change should affect, then records a scenario for that choice. renderTemplate writes a panel
 * with the field name and a multi-select combobox listing the prototype's projects by name, and
 * marks as "checked" those already in the builder's affected projects. The "load" event of the
 * multiProjects widget sends JavaScript that fills the client-side combobox with the same options
 * and selected ids. Both paths bind the posted multiProjects values back into
 * PrototypeBuilder.setAffectedProjects. onEnter installs submit as the container's doSubmit
 * callback, and submit checks the selection and picks CLONE or EDIT on the shared "builder"
 * template parameter.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectAffectedProjectsStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * No action controller is passed here, so the super constructor gets null for it; the other
   * constructors differ only in which of controller, parent and parameters they supply.
   */
  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without a given template name, the fixed name "SelectAffectedProjectsStep" is used.
   */
  public SelectAffectedProjectsStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAffectedProjectsStep", templateParameters);
  }

  public SelectAffectedProjectsStep_HtmlTemplateComponent() {
    super(null, null, "SelectAffectedProjectsStep");
  }
  /**
   * Registers a single handler, for the "load" event of the multiProjects widget, which answers
   * with a script rather than HTML.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("multiProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The script is built in a ContentBuilder and sent back as an eval command response bound
        // to this component.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext> () {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The script has the form cr.findGlobal("<widget id>", []).update([options...],
            // [selected ids...]); the widget id is escaped as a string literal before it is
            // inserted.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "multiProjects"))));
            builderContext.append("\", []).update([");
            boolean first = true;
            // A project with no name is shown as "<undefined>" instead of failing.
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity> () {
              public String invoke(Entity it) {
                return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
              }
            };
            // The options are the projects that CustomFieldPrototypeImpl.getProjects returns for
            // the old prototype, queried as "Project" and sorted by the name property;
            // renderTemplate below runs the same query, so list and script agree.
            for (Entity r : Sequence.fromIterable(QueryOperations.query(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getOldPrototype(), "CustomFieldPrototype")).getProjects(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getOldPrototype()), "Project", new SortByProperty(null, "name", true)))) {
              String v = renderer.invoke(r);
              // The first flag puts a comma before each element except the first; three projects
              // give {..},{..},{..} with no trailing comma.
              if(!first) {
                builderContext.append(",");
              }
              else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The option id is the typeConvertManager string for the entity, the same conversion
              // used for the li _id attribute, so the client can match selected ids to options.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean _first = true;
            // registerInputValue ties the builder's affected projects to the posted multiProjects
            // parameter; the loop walks the value it returns, and the populator writes posted
            // entities back through setAffectedProjects when input is applied.
            for (Entity _r : Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getAffectedProjects(), new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedValue = boundValue;
                ((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).setAffectedProjects(typedValue.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"), true), true)))) {
              // Same comma logic as for the options array, using its own flag so the two arrays
              // are separated independently.
              if(!_first) {
                builderContext.append(",");
              }
              else {
                _first = false;
              }
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(_r)));
              builderContext.append("\"");
            }
            // Closes the selected-ids array and the update call.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectAffectedProjectsStep_HtmlTemplateComponent.this)));
      }
    }));
  }
  /**
   * submit uses this executor; it decides whether submit joins the current session or opens its
   * own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * The container later calls the installed function to submit this step, so this must run before
   * the wizard attempts a submit.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
        public Boolean invoke(Boolean forward) {
          // The forward flag is ignored; validation runs the same way in both directions.
          return submit();
        }
      });
  }
  /**
   * Writes the nested panel markup; each increaseIndent is matched by a decreaseIndent when its
   * element closes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The computed id becomes the refresh element id, so a partial refresh replaces this outer
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cps"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is written for this component.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped, as is every id attribute below.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cps"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"info-advice\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Custom field");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b");
    builderContext.append(">");
    // The old prototype's name is read with a null default and HTML-escaped before it goes inside
    // the bold tag.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getOldPrototype(), "name", String.class, null)));
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" is attached to more than one project.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"cf-edit-wrapper\"");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">Select projects, for which the field should be modified</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"combobox multi cf-select-project\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The multiProjects input is the widget whose load event the handler in initEventHandlers
    // answers.
    builderContext.append("<input cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiProjects"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"))));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"contentWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"comboboxList\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // hasOptions stays false only when the project query yields nothing, which triggers the
    // placeholder item below.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity> () {
      public String invoke(Entity it) {
        return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
      }
    };
    // Same query and sort as in the load handler, so the rendered list and the script show
    // projects in the same order.
    for (Entity r : Sequence.fromIterable(QueryOperations.query(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getOldPrototype(), "CustomFieldPrototype")).getProjects(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getOldPrototype()), "Project", new SortByProperty(null, "name", true)))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // The affected-projects input is registered again for each project, and "checked" is chosen
      // when that value contains r; with projects A, B, C and only B affected, only B's checkbox
      // gets "checked".
      String c = (QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getAffectedProjects(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = boundValue;
          ((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).setAffectedProjects(typedValue.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"), true), true)), r) ? "checked" : "unchecked");
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // The _id uses the same typeConvertManager string as the ids in the load script.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"checkbox ");
      builderContext.append(c);
      builderContext.append("\"");
      builderContext.append(">&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // An empty project list gives a single "nomatch" item showing <empty list>, so the ul is never
    // empty.
    if(!(hasOptions)) {
      builderContext.appendIndent();
      builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
      builderContext.appendNewLine();
    }
    // Closes the ul and then the six open divs: contentWrapper, combobox, fieldset pair, edit
    // wrapper, panel content and the outer cps div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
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
  /**
   * Returns false when no project is selected and true after it sets a scenario.
   */
  public boolean submit() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean useExecutor;
    // If the thread already has this executor's session, the work joins it; otherwise prolog opens
    // a session that this call must close in finally.
    if(session != null && session == executor.getSession()) {
      useExecutor = false;
    }
    else {
      session = executor.prolog();
      useExecutor = true;
    }
    try {
      if(useExecutor) {
        executor.start();
      }
      // With no affected projects an error message is queued and false is returned; the finally
      // block still closes any session opened here.
      if(QueryOperations.count(((PrototypeBuilder)getTemplateParameters().get("builder")).getAffectedProjects()) == 0) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select at least one project"));
        return false;
      }
      // The number of selected projects is compared with getOldPrototypeUsage(); with a usage of
      // 5, choosing 3 sets CLONE_OLD_CAN_CONVERT_TYPE and choosing all 5 sets
      // EDIT_OLD_CAN_CONVERT_TYPE.
      if(QueryOperations.count(((PrototypeBuilder)getTemplateParameters().get("builder")).getAffectedProjects()) != ((PrototypeBuilder)getTemplateParameters().get("builder")).getOldPrototypeUsage()) {
        ((PrototypeBuilder)getTemplateParameters().get("builder")).setScenario(Scenario.CLONE_OLD_CAN_CONVERT_TYPE);
      }
      else {
        ((PrototypeBuilder)getTemplateParameters().get("builder")).setScenario(Scenario.EDIT_OLD_CAN_CONVERT_TYPE);
      }
      return true;
    }
    catch (Throwable ex) {
      // With its own session, the executor handles the failure and DoNothingException is thrown in
      // its place; when joined to an outer session, runtime exceptions pass through unchanged and
      // checked ones are wrapped.
      if(useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      }
      else if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      // epilog runs only for a session this call opened, on every exit path, including both
      // returns and thrown exceptions.
      if(useExecutor) {
        executor.epilog(session);
      }
    }
  }
}
