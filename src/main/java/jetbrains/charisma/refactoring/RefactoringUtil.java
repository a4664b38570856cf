package jetbrains.charisma.refactoring;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a large data change in packets: the unit is called with the packet size and answers how many
 * records it handled; after each packet the session is committed and the running total logged with
 * the message ("Processed %d issues"). It stops when a packet handles nothing.
 */
public class RefactoringUtil {
  public static final int PACKET_SIZE = 100;
  private static Log log = LogFactory.getLog(RefactoringUtil.class);

  private RefactoringUtil() {
  }

  public static int doUnit(String message, _FunctionTypes._return_P1_E0<Integer, Integer> unit) {
    return doUnit(message, unit, null);
  }

  public static int doUnit(String message, _FunctionTypes._return_P1_E0<Integer, Integer> unit, String unitName) {
    if (unitName != null && log.isInfoEnabled()) {
      log.info("Start: " + unitName);
    }
    int total = 0;
    while (true) {
      Integer processed = unit.invoke(PACKET_SIZE);
      if (processed == null || processed <= 0) {
        break;
      }
      total += processed;
      TransientStoreSession session = DnqUtils.getCurrentTransientSession();
      if (session != null) {
        session.intermediateCommit();
      }
      if (log.isInfoEnabled()) {
        log.info(String.format(message, total));
      }
    }
    if (unitName != null && log.isInfoEnabled()) {
      log.info("Done: " + unitName + ", " + String.format(message, total));
    }
    return total;
  }
}
