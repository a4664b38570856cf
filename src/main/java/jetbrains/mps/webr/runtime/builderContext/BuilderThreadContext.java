package jetbrains.mps.webr.runtime.builderContext;

/**
 * Per-thread state of text building. Between initNonLocalBuilderThreadContext() and close() the
 * text being built leaves the page (mail, feeds, Jabber), so UrlUtil writes absolute links; the
 * pairs may nest.
 */
public final class BuilderThreadContext {
  private static final ThreadLocal<int[]> NON_LOCAL = new ThreadLocal<int[]>();

  private BuilderThreadContext() {
  }

  public static void initNonLocalBuilderThreadContext() {
    int[] depth = NON_LOCAL.get();
    if (depth == null) {
      depth = new int[1];
      NON_LOCAL.set(depth);
    }
    depth[0]++;
  }

  public static void close() {
    int[] depth = NON_LOCAL.get();
    if (depth != null && --depth[0] <= 0) {
      NON_LOCAL.remove();
    }
  }

  public static boolean isNonLocal() {
    int[] depth = NON_LOCAL.get();
    return depth != null && depth[0] > 0;
  }
}
