/*
 * Decides whether an issue page shows a TeamCity tab and builds that tab's HTML title. The tab
 * appears only when the "teamcityServerSettings" bean is enabled and the issue's project has a
 * build-configuration mapping that grants access to the issue. The title holds an icon, the
 * escaped tab id and the number of TeamCity changes linked to the issue.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityIssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TeamcityIssueTab extends IssueTab {

  @Override
  public boolean showTab(Entity issue) {
    // A null result means the issue's project has no build-configuration mapping, which the return
    // expression treats as "hide the tab".
    final Entity tc = TeamcityBuildConfMappingImpl.find(AssociationSemantics.<Entity>getToOne(issue, "project"));
    final Entity teamcityServer = (Entity) ServiceLocator.getBean("teamcityServerSettings");
    // The && chain short-circuits in order, so isAccessible is only reached once the server is
    // enabled and the mapping is non-null.
    return (Boolean) PrimitiveAssociationSemantics.get(teamcityServer, "enabled", Boolean.class, null) && !EntityOperations.equals(tc, null) && ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(tc, "TeamcityBuildConfMapping")).isAccessible(issue, tc);
  }

  @Override
  public String getName(final Entity issue) {
    // May be null when the issue has no TeamCity record; the count below falls back to "0" in that
    // case.
    final Entity teamcityIssue = TeamcityIssueImpl.find(issue, false);
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/TeamCity16.png", true)));
        builderContext.append("\"");
        builderContext.append(" class=\"TeamCity-icon\"");
        builderContext.append("/> ");
        builderContext.append(HtmlStringUtil.html(TeamcityIssueTab.this.getId()));
        builderContext.append(" <span class=\"light\">(");
        // Shows the size of the issue's change query; for example, three linked changes render as
        // "(3)" after the tab id.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(teamcityIssue, null) ? "0" : QueryOperations.getSize(((TeamcityIssueImpl) DnqUtils.getPersistentClassInstance(teamcityIssue, "TeamcityIssue")).getChanges(teamcityIssue)))));
        builderContext.append(")</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
