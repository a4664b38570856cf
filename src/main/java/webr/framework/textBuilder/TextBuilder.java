package webr.framework.textBuilder;

import java.util.Map;

/**
 * Text generated without a page around it (RSS items, OpenSearch descriptions): subclasses write
 * into the builder context they are given, through TBuilderContext.render.
 */
public abstract class TextBuilder {
  protected TextBuilder() {
  }

  public void generateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
    doGenerateText(rootMap, builderContext);
  }

  protected abstract void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext);
}
