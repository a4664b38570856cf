/*
 * Lets a UI command handler check whether an entity is null or deleted and, if so, queue page
 * responses on the template instead of acting on it. Both methods return true in that case so the
 * caller can stop, and return false with nothing queued otherwise.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;

public class EntityRemovedService {
  public EntityRemovedService() {
  }

  public static boolean refreshIfRemoved(Entity _this, TemplateComponent template, String msgKey) {
    if (EntityOperations.equals(_this, null) || EntityOperations.isRemoved(_this)) {
      Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, msgKey));
      return true;
    }
    return false;
  }

  /**
   * Unlike refreshIfRemoved, the page is not refreshed, and the error message is queued before the
   * redirect to targetUrl.
   */
  public static boolean redirectIfRemoved(Entity _this, TemplateComponent currentTemplate, String targetUrl, String msgKey) {
    if (EntityOperations.equals(_this, null) || EntityOperations.isRemoved(_this)) {
      Widget.addCommandResponseSafe(currentTemplate, BaseHtmlTemplate.showErrorMessage(currentTemplate, msgKey));
      Widget.addCommandResponseSafe(currentTemplate, BaseHtmlTemplate.redirect(currentTemplate, targetUrl));
      return true;
    }
    return false;
  }
}
