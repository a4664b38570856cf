package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands that re-render a component on the page: its element (the refresh element id) is
 * replaced by the component's fresh markup. load first marks a wrapped component as loaded,
 * unload renders it back to its empty placeholder.
 */
public class HtmlTemplate {
  private HtmlTemplate() {
  }

  public static JsCommandResponse refresh(TemplateComponent component) {
    // a child that was never built (e.g. hidden by the detail level) has nothing to refresh
    return component == null ? null : new RefreshCommand(component, null);
  }

  public static JsCommandResponse load(TemplateComponent component) {
    return component == null ? null : new RefreshCommand(component, Boolean.FALSE);
  }

  public static JsCommandResponse unload(TemplateComponent component) {
    return component == null ? null : new RefreshCommand(component, Boolean.TRUE);
  }

  private static class RefreshCommand extends JsCommandResponse {
    private final TemplateComponent component;
    private final Boolean notLoaded;

    RefreshCommand(TemplateComponent component, Boolean notLoaded) {
      this.component = component;
      this.notLoaded = notLoaded;
    }

    /**
     * Renders the component now, with the parameters of its last render (no rebuild of the tree,
     * which would build children that hidden components never rendered); the id is read after
     * the render, which sets it.
     */
    @Override
    public void prebuildContent() {
      if (notLoaded != null) {
        component.setTemplateNotLoaded(notLoaded);
      }
      String html = component.getRefreshContent();
      String id = component.getRefreshElementId();
      setScript("(function (e, h) { if (e) { $(e).replaceWith(h); } })(document.getElementById(\"" + HtmlStringUtil.stringLiteral(id) + "\"), \"" + HtmlStringUtil.stringLiteral(html) + "\")");
    }

    /**
     * One refresh per component and kind in an answer.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RefreshCommand)) {
        return false;
      }
      RefreshCommand that = (RefreshCommand) o;
      return component == that.component && (notLoaded == null ? that.notLoaded == null : notLoaded.equals(that.notLoaded));
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(component) * 31 + (notLoaded == null ? 0 : notLoaded.hashCode() + 1);
    }
  }
}
