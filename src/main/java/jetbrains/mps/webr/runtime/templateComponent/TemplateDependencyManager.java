/*
 * Template name to class name lookups share one map, built lazily on first use by listing every
 * class file under this class's code source, either a folder walked recursively or a jar read
 * entry by entry. getTemplateClassName throws IllegalArgumentException for an unknown name, while
 * getTemplateScriptResource returns null for it.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds a template's class by the template's name ("SingleBundleSelectorEditor" ->
 * ...SingleBundleSelectorEditor_HtmlTemplateComponent). The template classes are found once, in
 * the class folder or jar this framework is loaded from.
 */
public class TemplateDependencyManager {
  private static final String[] SUFFIXES = {"_HtmlTemplateComponent", "_RootHtmlTemplateComponent"};

  /**
   * Double-checked locking in getTemplateClasses relies on this being volatile, and the map is
   * assigned only once it is fully filled.
   */
  private volatile Map<String, String> templateClasses;

  public TemplateDependencyManager() {
  }

  public String getTemplateClassName(String templateName) {
    String className = getTemplateClasses().get(templateName);
    if (className == null) {
      throw new IllegalArgumentException("No template [" + templateName + "]");
    }
    return className;
  }

  private Map<String, String> getTemplateClasses() {
    if (templateClasses == null) {
      synchronized (this) {
        if (templateClasses == null) {
          Map<String, String> result = new HashMap<String, String>();
          CodeSource source = TemplateDependencyManager.class.getProtectionDomain().getCodeSource();
          // Without a code source the map stays empty, so every getTemplateClassName call throws.
          if (source != null) {
            try {
              scan(new File(source.getLocation().toURI()), result);
            } catch (Exception e) {
              // The field stays null after a failed scan, so the next lookup scans again.
              throw new RuntimeException("Can't list the template classes", e);
            }
          }
          templateClasses = result;
        }
      }
    }
    return templateClasses;
  }

  private static void scan(File location, Map<String, String> result) throws IOException {
    if (location.isDirectory()) {
      scanFolder(location, "", result);
    } else if (location.isFile()) {
      JarFile jar = new JarFile(location);
      try {
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
          add(entries.nextElement().getName(), result);
        }
      } finally {
        jar.close();
      }
    }
  }

  private static void scanFolder(File folder, String prefix, Map<String, String> result) {
    File[] files = folder.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        // The prefix yields slash-separated relative paths like jar entry names, so add treats
        // both sources alike.
        scanFolder(file, prefix + file.getName() + "/", result);
      } else {
        add(prefix + file.getName(), result);
      }
    }
  }

  private static void add(String path, Map<String, String> result) {
    // Skips non-class files and nested classes, whose file names hold '$'.
    if (!path.endsWith(".class") || path.indexOf('$') >= 0) {
      return;
    }
    // Example: "a/b/FooEditor_HtmlTemplateComponent.class" gives class
    // "a.b.FooEditor_HtmlTemplateComponent" and, below, template "FooEditor".
    String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');
    String simpleName = className.substring(className.lastIndexOf('.') + 1);
    for (String suffix : SUFFIXES) {
      if (simpleName.endsWith(suffix)) {
        String templateName = simpleName.substring(0, simpleName.length() - suffix.length());
        // a widget wins over a page of the same name
        if (!result.containsKey(templateName) || suffix.equals(SUFFIXES[0])) {
          result.put(templateName, className);
        }
        // Each class matches at most one suffix, so the loop stops at the first match.
        return;
      }
    }
  }

  /**
   * The class path resource of the template's own script (next to its class, named after the
   * template), or null when it has none.
   */
  public String getTemplateScriptResource(String templateName) {
    String className = getTemplateClasses().get(templateName);
    if (className == null) {
      return null;
    }
    // Example: class "a.b.FooEditor_HtmlTemplateComponent" for template "FooEditor" gives
    // "a/b/FooEditor.js".
    String resource = className.substring(0, className.lastIndexOf('.') + 1).replace('.', '/') + templateName + ".js";
    // The context class loader only checks that the script exists; the resource name, not the URL,
    // is returned.
    URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
    return url == null ? null : resource;
  }
}
