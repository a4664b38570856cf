/*
 * Builds action controllers that answer a request by creating a new instance of the configured
 * OpenSearchTemplate subclass and returning it as an XML render response. The template class is
 * read from the enclosing factory on each request, so it must be set through setTemplateClass
 * before the first action runs.
 */
package jetbrains.mps.webr.openSearch.runtime;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;

import webr.framework.runtime.response.ResponseAction;

public class OpenSearchActionFactory extends ActionFactory {
  private Class<? extends OpenSearchTemplate> myTemplateClass;

  public OpenSearchActionFactory(String controllerName) {
    super(controllerName);
  }

  public ActionController createAction(String actionId, String controllerId) {
    return new OpenSearchActionFactory.Action(actionId, controllerId);
  }

  public Class<? extends OpenSearchTemplate> getTemplateClass() {
    return myTemplateClass;
  }

  public void setTemplateClass(Class<? extends OpenSearchTemplate> aClass) {
    this.myTemplateClass = aClass;
  }


  private class Action extends SimpleActionController {


    public Action(String actionId, String controllerId) {
      super(actionId, controllerId, OpenSearchActionFactory.this);
    }


    protected ResponseAction processSimpleAction() {
      try {
        // newInstance needs an accessible no-argument constructor; if no class was set, the
        // resulting NullPointerException is wrapped like any other failure below.
        OpenSearchTemplate rssTemplate = getTemplateClass().newInstance();
        return ResponseFactory.getInstance().getXmlRenderResponseAction(rssTemplate, null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
