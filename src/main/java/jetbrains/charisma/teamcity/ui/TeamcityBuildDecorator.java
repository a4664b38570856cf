/*
 * Builds the HTML link shown beside a build that opens that build on its TeamCity server, or
 * returns an empty string. decorate first checks the "enabled" flag on the teamcityServerSettings
 * entity. It then reads the build type name and build id through TeamcityBuild.get, and takes the
 * href from TeamcityServerImpl.getBuildHref for the build's server.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.build.BuildDecorator;
import jetbrains.charisma.teamcity.persistence.TeamcityBuild;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityBuildDecorator extends BuildDecorator {
  @Override
  public String decorate(final Entity build) {
    // When the "enabled" property of the teamcityServerSettings bean is false, no decoration is
    // produced and the build shows no link.
    if (!((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("teamcityServerSettings")), "enabled", Boolean.class, null))) {
      return "";
    }

    final TeamcityBuild tb = TeamcityBuild.get(build);
    final String buildTypeName = tb.getBuildTypeName();

    // The message becomes the link's title. For example, a build type name "Nightly" gives "Open
    // TeamCity configuration Nightly", and a null name gives just "Open TeamCity".
    final String message;
    if (buildTypeName != null) {
      message = "Open TeamCity configuration " + buildTypeName;
    } else {
      message = "Open TeamCity";
    }
    final String buildId = tb.getBuildId();

    // A build id is needed to build the href, so without one "" is returned. With an id, the
    // result is an anchor with class buildDecorator, the escaped title and href, and a
    // non-breaking space as its only content.
    if (buildId != null) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(message));
          builderContext.append("\"");
          builderContext.append(" class=\"buildDecorator\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(tb.getServer(), "TeamcityServer")).getBuildHref(buildId, tb.getServer())));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("&nbsp;");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, false);
    } else {
      return "";
    }
  }
}
