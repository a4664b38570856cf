/*
 * Renders one table cell for the entity passed as template parameter "m". The cell shows either a
 * running image followed by a progress message or a plain state message. The running check and
 * both messages come from the teamcityBuildConfMappingAux service bean, which is looked up from
 * ServiceLocator at each use. The cell id is derived from the same entity and also serves as the
 * refresh element id, so the cell can be re-rendered alone.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingAux;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class StateOrProgress_HtmlTemplateComponent extends TemplateComponent {

  public StateOrProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StateOrProgress_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StateOrProgress", templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent() {
    super(null, null, "StateOrProgress");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The id is built from "msg" and the entity "m", and the same pair is passed to checkId when
    // writing the td id, so the refresh target matches the rendered cell. When tryRenderHidden
    // handles the render, the method returns with nothing written.
    String id = ParameterUtil.getParameterString("msg", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<td id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("msg", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Exactly one branch is written for each render. While isRunning is true for the entity, the
    // cell holds img/running.gif, resolved as a classpath resource URI and HTML-escaped, followed
    // by the progress message.
    if (((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).isRunning(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/running.gif", true)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).getProgressMessage(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).getStateMessage(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }


}
