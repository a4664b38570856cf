package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingAux;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Renders a sync link with a hidden ticker span and a hidden loader image. A click starts a
 * 3-second ticker, shows the loader and queues processing for every idle build configuration
 * mapping of the project. Each tick checks whether any mapping of that project is still
 * running, and once none is, it stops the ticker and hides the loader. The "issue" template
 * parameter must hold an Entity that has a "project" link.
 */
public class ForcedUpdater_HtmlTemplateComponent extends TemplateComponent {

  public ForcedUpdater_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ForcedUpdater_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ForcedUpdater", templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent() {
    super(null, null, "ForcedUpdater");
  }

  @Override
  protected void initEventHandlers() {
    // The ticker and loader responses are queued before sync() runs. Polling is therefore
    // requested even if no mapping ends up being started.
    addEventHandler(new TemplateEventHandler(getWidget("syncNow").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The ticker widget is found by the value of the "syncNowTicker" request parameter, not by
        // the literal name. It fires every 3 seconds until the tick handler stops it.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("syncNowTicker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("syncNowTicker")).getWidgetId(), Period.seconds(3)));

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Builds a JS statement that looks up the loader image by its widget id and shows it.
            // The id is escaped as a JS string literal.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "syncNowIndicator"))));
            builderContext.append("\", [])).show();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ForcedUpdater_HtmlTemplateComponent.this)));

        sync();
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("syncNowTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Stops only when no mapping of the project is running. A project with no mappings at all
        // stops on the first tick.
        if (QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project")))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((TeamcityBuildConfMappingAux)ServiceLocator.getBean("teamcityBuildConfMappingAux")).isRunning(it);
          }
        }))) {
          // Stopping the ticker and hiding the loader are queued together, so the loader never
          // stays visible after polling ends.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("syncNowTicker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("syncNowTicker")).getWidgetId()));

          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "syncNowIndicator"))));
              builderContext.append("\", [])).hide();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, ForcedUpdater_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // sync() reuses this executor and checks whether the thread's current session belongs to it.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled name of "syncNowSpan". The same id is registered
    // for refresh before the hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowSpan"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNowSpan"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowSpan"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNowTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowTicker"))));
    builderContext.append("\"");
    // Hidden placeholder that carries the ticker widget. It has no visible content.
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNowIndicator"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowIndicator"))));
    builderContext.append("\"");
    // Starts hidden. The click handler's JS shows it, and the tick handler's JS hides it again.
    builderContext.append(" style=\"float: left;display: none\"");
    builderContext.append("/><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNow"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNow"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">Get changes from TeamCity now</a>.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * If the thread has no session, or one that differs from the executor's, this opens its own
   * transaction and always closes it in epilog. Otherwise it runs inside the current session and
   * leaves commit and rollback to the caller.
   */
  private void sync() {
    final ITransactionExecutor transactionExecutor = executor;
    boolean useExecutor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      for (Entity mapping : Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project"))))) {
        // Mappings already running are skipped, so a second click while processing is under way
        // starts no duplicate run.
        if (!((TeamcityBuildConfMappingAux)ServiceLocator.getBean("teamcityBuildConfMappingAux")).isRunning(mapping)) {
          ((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance(mapping, "TeamcityBuildConfMapping")).processAsync(mapping);
        }
      }
    } catch (Throwable ex) {
      // In its own transaction the error goes to the executor's handler, and DoNothingException
      // ends the request without a further response. Inside an inherited session the error
      // propagates, with checked exceptions wrapped as RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
