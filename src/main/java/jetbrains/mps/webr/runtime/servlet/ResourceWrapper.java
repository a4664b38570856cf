/*
 * Opens a named class-path resource at construction and keeps its stream for the caller, who must
 * call close. Resources outside archives are opened as plain files, so lastModified and exists
 * reflect the file on disk; archive entries, and URLs that can't be turned into a file, fall back
 * to getResourceAsStream and report 0 and true.
 */
package jetbrains.mps.webr.runtime.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceWrapper {
  private static Log log = LogFactory.getLog(ResourceWrapper.class);

  private final InputStream stream;
  private final String name;
  /**
   * Null whenever the stream did not come from a plain file; lastModified and exists branch on it.
   */
  private final File file;

  ResourceWrapper(ClassLoader cl, String fileName) throws UnsupportedEncodingException, IllegalArgumentException, FileNotFoundException {
    // ClassLoader resource names carry no leading slash, so "/css/a.css" becomes "css/a.css".
    if (fileName != null && fileName.startsWith("/")) {
      fileName = fileName.substring(1);
    }
    URL url = cl.getResource(fileName);
    if (url != null) {
      InputStream resourceStream = null;
      File resourceFile = null;
      if (!ServletUtil.isJarURL(url)) {
        try {
          // A URI that is not a file URI makes new File throw IllegalArgumentException, which
          // leaves the constructor.
          resourceFile = new File(url.toURI());
          resourceStream = new FileInputStream(resourceFile);
        } catch (URISyntaxException e) {
          log.warn("Can't convert to uri [" + url + "]", e);
        } catch (FileNotFoundException e) {
          log.warn("File note found [" + resourceFile + "]", e);
        }
      }
      // Both caught failures leave resourceStream null and fall through to the class loader's
      // stream.
      if (resourceStream == null) {
        this.file = null;
        this.stream = cl.getResourceAsStream(fileName);
      } else {
        this.file = resourceFile;
        this.stream = resourceStream;
      }
      this.name = fileName;
    } else {
      // Missing resources fail construction rather than producing a wrapper with no stream.
      throw new IllegalArgumentException("Resource for given name not found by ClassLoader: " + fileName);
    }
  }

  public InputStream inputStream() {
    return stream;
  }

  public long lastModified() {
    if (file == null) {
      // Resources with no backing file report 0, so timestamp comparisons never see them change.
      return 0;
    }
    return file.lastModified();
  }

  public String getName() {
    return name;
  }

  public boolean exists() {
    if (file == null) {
      return true;
    }
    // File-backed resources are checked on each call, so a file deleted after construction reports
    // false.
    return file.exists();
  }

  public void close() {
    try {
      stream.close();
    } catch (IOException e) {
      log.error("Error on closing resource stream [" + getName() + "]");
    }
  }
}
