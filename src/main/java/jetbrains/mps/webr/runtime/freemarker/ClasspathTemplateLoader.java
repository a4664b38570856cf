package jetbrains.mps.webr.runtime.freemarker;

import freemarker.cache.URLTemplateLoader;

import java.net.URL;

/**
 * Loads FreeMarker templates from the class path of the given class loader; a template name is
 * a resource path such as "html/layout.ftl" (a leading slash is allowed).
 */
public class ClasspathTemplateLoader extends URLTemplateLoader {
  private final ClassLoader classLoader;

  public ClasspathTemplateLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  protected URL getURL(String name) {
    String path = name;
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return classLoader.getResource(path);
  }
}
