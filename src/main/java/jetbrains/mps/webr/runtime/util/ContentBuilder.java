package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Builds a piece of text (a script for an event answer, a label, a style) in a builder context of
 * its own and returns it. nonLocal says the text leaves the page (links in it are absolute); the
 * component, when given, is the context's current template component while the text is built.
 */
public final class ContentBuilder {
  private ContentBuilder() {
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> builder, boolean nonLocal) {
    return toString(builder, nonLocal, null);
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> builder, boolean nonLocal, TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext();
    if (component != null) {
      builderContext.pushCurrentTemplateComponent(component);
      builderContext.setCurrentTemplateName(component.getTemplateName());
    }
    if (nonLocal) {
      BuilderThreadContext.initNonLocalBuilderThreadContext();
    }
    try {
      builder.invoke(builderContext);
    } finally {
      if (nonLocal) {
        BuilderThreadContext.close();
      }
    }
    if (component != null) {
      builderContext.popCurrentTemplateComponent();
    }
    return builderContext.getText();
  }
}
