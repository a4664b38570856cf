package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The workflows that come with the application. They are kept as resources under supplied/, one
 * folder per workflow holding its model (.mps) and its rules (.js), all listed in
 * supplied/index.txt as "workflow/file" lines. Installing packs each folder the way
 * WorkflowImpl.zip does and imports it.
 */
public class SuppliedWorkflows {
  private static final String ROOT = "supplied/";
  protected static Log log = LogFactory.getLog(SuppliedWorkflows.class);

  private SuppliedWorkflows() {
  }

  /**
   * Imports the supplied workflows in the current session, with the current user's rights. A
   * workflow already there is replaced only when overwrite is set; its project links stay.
   */
  public static void install(boolean overwrite) throws IOException {
    for (Map.Entry<String, List<String>> workflow : readIndex().entrySet()) {
      String name = workflow.getKey();
      if (!(overwrite) && !(EntityOperations.equals(WorkflowImpl.find(name), null))) {
        continue;
      }
      File file = File.createTempFile("workflow", WorkflowImpl.PACKAGED_WORKFLOW_SUFFIX);
      try {
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file);
        try {
          for (String entry : workflow.getValue()) {
            InputStream in = open(name + "/" + entry);
            byte[] content;
            try {
              content = IOUtils.toByteArray(in);
            } finally {
              in.close();
            }
            ZipArchiveEntry zipEntry = new ZipArchiveEntry(entry);
            zipEntry.setSize(content.length);
            zip.putArchiveEntry(zipEntry);
            zip.write(content);
            zip.closeArchiveEntry();
          }
        } finally {
          zip.close();
        }
        ZipFile zipFile = new ZipFile(file);
        try {
          WorkflowImpl.update(name, zipFile, true);
        } finally {
          zipFile.close();
        }
        if (log.isInfoEnabled()) {
          log.info("Installed supplied workflow [" + name + "]");
        }
      } finally {
        file.delete();
      }
    }
  }

  /**
   * Workflow name to its files, in index order.
   */
  private static Map<String, List<String>> readIndex() throws IOException {
    Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
    InputStream index = SuppliedWorkflows.class.getResourceAsStream(ROOT + "index.txt");
    if (index == null) {
      return result;
    }
    try {
      for (String line : IOUtils.readLines(index, "UTF-8")) {
        line = line.trim();
        int slash = line.indexOf('/');
        if (line.length() == 0 || line.startsWith("#") || slash <= 0) {
          continue;
        }
        String name = line.substring(0, slash);
        if (!(result.containsKey(name))) {
          result.put(name, new ArrayList<String>());
        }
        result.get(name).add(line.substring(slash + 1));
      }
    } finally {
      index.close();
    }
    return result;
  }

  private static InputStream open(String path) throws IOException {
    InputStream in = SuppliedWorkflows.class.getResourceAsStream(ROOT + path);
    if (in == null) {
      throw new IOException("Supplied workflow file is missing: " + path);
    }
    return in;
  }
}
