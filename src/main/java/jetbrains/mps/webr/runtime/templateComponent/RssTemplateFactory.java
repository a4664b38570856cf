package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

/**
 * A feed served at /_rss/Name. Each request gets a new template, which reads its parameters from
 * the request when it is made and writes the channel.
 */
public abstract class RssTemplateFactory {
  private final String templateName;

  protected RssTemplateFactory(String templateName) {
    this.templateName = templateName;
  }

  public String getTemplateName() {
    return templateName;
  }

  public boolean requiresBasicAuth() {
    return false;
  }

  public String getBasicAuthRealm() {
    return templateName;
  }

  public abstract RssTemplate createRssTemplate();

  public abstract static class RssTemplate extends TextBuilder {
    public boolean hasAccess(TBuilderContext builderContext) {
      return true;
    }

    public abstract void renderChanel(TBuilderContext builderContext);

    protected void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
      if (!hasAccess(builderContext)) {
        throw new SecurityException("No access to the feed");
      }
      renderChanel(builderContext);
    }
  }
}
