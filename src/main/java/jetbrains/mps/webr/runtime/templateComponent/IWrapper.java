package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Decides whether a component is rendered now or only as an empty placeholder that a later
 * HtmlTemplate.load fills.
 */
public interface IWrapper {
  boolean shouldRenderUnWrapped(TBuilderContext builderContext);

  void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext, String id);
}
