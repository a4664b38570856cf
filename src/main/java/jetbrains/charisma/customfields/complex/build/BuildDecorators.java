package jetbrains.charisma.customfields.complex.build;

import java.util.ArrayList;
import java.util.List;

/**
 * The "buildDecorators" bean: what plug-ins add to a build wherever it is shown (e.g. a link to
 * the CI server's build page).
 */
public class BuildDecorators {
  private List<BuildDecorator> buildDecorators = new ArrayList<BuildDecorator>();

  public List<BuildDecorator> getBuildDecorators() {
    return buildDecorators;
  }

  public void setBuildDecorators(List<BuildDecorator> buildDecorators) {
    this.buildDecorators = buildDecorators;
  }
}
