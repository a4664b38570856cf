/*
 * Renders a required "TeamCity Project" combobox for the build configuration mapping passed as
 * template parameter "bc", and answers the combobox's "Load" event with a script that fills it
 * with the server's projects. renderTemplate reads the mapping's current ProjectRef, registers it
 * as the input value, and writes both its display name and its converted id into the markup. On
 * Load, the handler calls getselectTeamcityProjectData. That method gets a client from getRest,
 * builds a JavaScript array of project records and calls update on the client widget with it. Both
 * data methods run through the component's transaction executor, either joining the thread's
 * session or opening their own.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectTeamcityProject_HtmlTemplateComponent extends TemplateComponent {

  public SelectTeamcityProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectTeamcityProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectTeamcityProject_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectTeamcityProject_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectTeamcityProject_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectTeamcityProject", templateParameters);
  }

  public SelectTeamcityProject_HtmlTemplateComponent() {
    super(null, null, "SelectTeamcityProject");
  }

  @Override
  protected void initEventHandlers() {

    // The handler reads "prefix" and "skip" from the event parameters and passes them on. It sends
    // the generated script back as an eval response, so the client runs it and refreshes the
    // combobox list.
    addEventHandler(new TemplateEventHandler(getWidget("selectTeamcityProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        String data = SelectTeamcityProject_HtmlTemplateComponent.this.getselectTeamcityProjectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Sets the executor whose thread session, prolog, start, handleException and epilog calls wrap
   * getRest and getselectTeamcityProjectData.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The element id comes from the "id" parameter, with the labeled input name of
    // selectTeamcityProjectDiv as the fallback. It also becomes the refresh element id, so this
    // block can be re-rendered on its own. When tryRenderHidden reports that it handled the
    // render, nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProjectDiv"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProjectDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProjectDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProjectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProjectLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is computed from the selectTeamcityProject input name, so the
    // label targets the combobox element written below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject")));
    builderContext.append("\">TeamCity Project</label>");
    builderContext.appendNewLine();
    // Casts the "bc" template parameter to an Entity and passes it to
    // TeamcityBuildConfMappingImpl, resolved through DnqUtils, to get the currently mapped
    // ProjectRef. That value is registered as an InputValue under the post parameter name of
    // selectTeamcityProject. The returned value drives the rest of the rendering and may be null
    // when no project is mapped.
    ProjectRef value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<ProjectRef>(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(((Entity) ((SelectTeamcityProject_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")), "TeamcityBuildConfMapping")).getProjectRef(((Entity) ((SelectTeamcityProject_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject"))));
    builderContext.append("\"");
    // The value's converted string is written twice: as _valueId on the combobox element and as
    // valueId on the input. This keeps the selected project's identity in the markup separately
    // from the name that is shown.
    builderContext.append(" class=\"combobox\" style=\"width: 350px\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no project selected, the input gets class "empty" and an empty value. Otherwise the
    // value is the project's name, HTML-escaped; for example, a project named "Core" renders
    // value="Core".
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, ProjectRef>() {
      public String invoke(ProjectRef pr) {
        return pr.name;
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
   * Builds a TeamcityRest client for the server entity reached from "bc" through its to-one
   * "server" association. If the thread session is the executor's own session, the body runs
   * inside it, and exceptions propagate with checked ones wrapped in RuntimeException. Otherwise
   * prolog opens a session and start begins it. A failure then goes to handleException and
   * surfaces as DoNothingException, and epilog in the finally block ends the session whether or
   * not the call succeeded.
   */
  public TeamcityRest getRest() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return TeamcityRest.create(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("bc")), "server"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same session handling as getRest. It returns JavaScript that declares an array of
   * every project from getProjectsList and passes that array to the selectTeamcityProject widget's
   * update call.
   */
  public String getselectTeamcityProjectData(String prefix, Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<ProjectRef> records = getRest().getProjectsList();
      boolean remote = false;
      int step = 20;
      // The whole list is counted, and "to" and "from" are set to the count and 0. page(from, to)
      // therefore covers every project; for example, 35 projects give page(0, 35) and 35 array
      // entries.
      int size = Sequence.fromIterable(records).count();
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // ContentBuilder.toString runs this closure against a builder and returns the text it
      // appended. This component is passed in, and the widget lookup at the end of the closure
      // goes through the builder's current template component.
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super ProjectRef> renderer = new _FunctionTypes._return_P1_E0<String, ProjectRef>() {
            public String invoke(ProjectRef pr) {
              return pr.name;
            }
          };
          // The first flag puts a comma before every entry except the first, so two projects
          // produce "var a = [{...},{...}];". Each entry's text is the project name and its id is
          // the typeConvertManager string for the ProjectRef. Both are escaped as string literals,
          // and empty is always false.
          for (ProjectRef r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Looks up the client-side widget by the global id of the selectTeamcityProject widget,
          // passing an empty array as the second argument, and calls update with the array built
          // above.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectTeamcityProject"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      // The failure handling mirrors getRest: an opened session reports to handleException and
      // throws DoNothingException, while an inherited session rethrows as RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
