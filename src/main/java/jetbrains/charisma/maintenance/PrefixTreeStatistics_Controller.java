/*
 * Serves an admin-only CSV download that lists how many values sit under each prefix of the
 * keyword bundle's prefix trees. The factory hands out an ExportAction only for the action id
 * "export". That action's response sets the CSV and no-cache headers, then reads the bundle's
 * prefix garden inside the bundle's read callback. It walks every traversable tree, writes one row
 * per matching prefix into a buffered UTF-8 writer, and closes the writer at the end. Callers are
 * gated by hasAccess, which requires the ADMIN_APP permission.
 */
package jetbrains.charisma.maintenance;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.TraversablePrefixIterable;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

public class PrefixTreeStatistics_Controller extends ActionFactory {

  public PrefixTreeStatistics_Controller() {
    // Registers this factory under the name "prefixtreestatistics", which requests use to reach
    // it.
    super("prefixtreestatistics");
  }

  /**
   * The match ignores case, so "export" and "EXPORT" both give an ExportAction, while any other
   * id, such as "import", gives null.
   */
  public ActionController createAction(String actionId, String templateComponentId) {
    if ("export".equalsIgnoreCase(actionId)) {
      return new ExportAction(templateComponentId, this);
    }
    return null;
  }

  public static class ExportAction extends SimpleActionController {

    public ExportAction(String templateComponentId, ActionFactory actionFactory) {
      super("export", templateComponentId, actionFactory);
    }

    protected ResponseAction processSimpleAction() {
      return new ResponseAction() {
        public void doAction(HttpServletResponse response) throws IOException {
          response.setContentType("text/csv");
          response.setCharacterEncoding("UTF-8");
          CacheControlUtil.setNonCacheableHeaders(response);
          response.setHeader("Content-Disposition", "attachment;filename=\"prefixTree.csv\"");
          // The response encoding is set before the writer is created. Characters are buffered up
          // to 64 * 1024 = 65536 before they reach the servlet stream. Auto-flush is off, so rows
          // reach the client only as the buffer fills or when the writer is closed.
          final PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8), 64 * 1024), false);

          KeyWordBundle keyWordBundle = (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
          // Prefix trees are only read inside this callback. Its Integer return value of 1 is not
          // used by this method.
          keyWordBundle.read(new _FunctionTypes._return_P1_E0<Integer, KeyWordBundle.Data>() {
            public Integer invoke(KeyWordBundle.Data it) {
              Map<String, PrefixIterable> prefixGarden = it.getPrefixGarden();

              for (final String treeName : SetSequence.fromSet(MapSequence.fromMap(prefixGarden).keySet())) {
                PrefixIterable prefixIterable = MapSequence.fromMap(prefixGarden).get(treeName);
                // Trees that are not TraversablePrefixIterable are skipped without a trace and add
                // no rows to the file.
                if (prefixIterable instanceof TraversablePrefixIterable) {
                  TraversablePrefixIterable traversablePrefixIterable = (TraversablePrefixIterable) prefixIterable;
                  traversablePrefixIterable.traverse(new _FunctionTypes._void_P2_E0<CharSequence, Iterable<Object>>() {
                    public void invoke(CharSequence s, Iterable<Object> values) {
                      // Counts every value stored under this prefix. Prefixes with a count of zero
                      // produce no row.
                      int s1 = Sequence.fromIterable(values).count();
                      // one CSV row per non-empty prefix: tree name, quoted prefix, value count
                      if (s1 > 0) {
                        // The tree name is written as-is, while the prefix goes through
                        // appendQuoted. For example, tree "t" with prefix "ab" holding 3 values
                        // gives t, the quoted form of ab, then 3, separated by commas and ended by
                        // CRLF.
                        pw.append(treeName).append(',');
                        BrowserUsageExportUtil.appendQuoted(pw, s.toString()).append(',');
                        pw.append(String.valueOf(s1)).append("\r\n");
                        // PrintWriter swallows IOExceptions, so checkError is the only way to see
                        // a failed write. Throwing here stops the traversal instead of writing the
                        // remaining rows into a broken stream.
                        if (pw.checkError()) {
                          throw new RuntimeException("Can't flush");
                        }
                      }
                    }
                  });
                }
              }

              return 1;
            }
          });
          // Closing flushes whatever rows are still in the 64K buffer. Without this call the tail
          // of the CSV would be lost.
          pw.close();
        }
      };
    }

    /**
     * Resolves the current resident to its persistent User and checks ADMIN_APP for that same
     * resident. Only holders of that permission may run the export.
     */
    public boolean hasAccess() {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
    }
  }
}
