/*
 * Service locator listener whose onAfterInit calls DnqUtils.initModelMetaData(true) once the
 * locator has been initialised.
 */
package jetbrains.charisma.persistent;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class InitModelMetaDataServiceLocatorListener extends ServiceLocatorAdapter {
  public InitModelMetaDataServiceLocatorListener() {
  }

  public void onAfterInit() {
    DnqUtils.initModelMetaData(true);
  }
}
