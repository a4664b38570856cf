/*
 * Base for text builders that render an OpenSearch document. doGenerateText pushes a placeholder
 * TemplateComponent holding the parameter map onto the builder context, calls the subclass's
 * renderOpenSearch, then pops the placeholder.
 */
package jetbrains.mps.webr.openSearch.runtime;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public abstract class OpenSearchTemplate extends TextBuilder {
  public OpenSearchTemplate() {
  }

  protected void doGenerateText(Map<String, Object> map, TBuilderContext builderContext) {
    // The placeholder only carries the parameter map and a per-request transaction executor; it is
    // never rendered itself, so renderTemplate throws.
    TemplateComponent dummyComponent = new TemplateComponent(null, null, null, map) {
      protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        throw new UnsupportedOperationException();
      }

      protected void createExecutor() {
        this.executor = new PerRequestTransactionExecutor();
      }
    };
    builderContext.pushCurrentTemplateComponent(dummyComponent);
    renderOpenSearch(builderContext);
    builderContext.popCurrentTemplateComponent();
  }

  public abstract void renderOpenSearch(TBuilderContext builderContext);
}
