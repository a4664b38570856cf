// Stand-in for the service-locator runtime's static entry point, written from this project's callers: beans by name from the current locator.
package jetbrains.springframework.configuration.runtime;

public final class ServiceLocator {
  private static volatile AbstractServiceLocator locator;

  private ServiceLocator() {
  }

  public static void setLocator(AbstractServiceLocator value) {
    locator = value;
  }

  public static AbstractServiceLocator getLocator() {
    AbstractServiceLocator result = locator;
    if (result == null) {
      throw new IllegalStateException("No service locator is set up");
    }
    if (!result.isRefreshed()) {
      result.init();
    }
    return result;
  }

  public static boolean isInited() {
    AbstractServiceLocator current = locator;
    return current != null && current.isInited();
  }

  @SuppressWarnings("unchecked")
  public static <T> T getBean(String name) {
    return (T) getLocator().getBean(name);
  }

  @SuppressWarnings("unchecked")
  public static <T> T getOptionalBean(String name) {
    AbstractServiceLocator current = locator;
    return current == null ? null : (T) getLocator().getOptionalBean(name);
  }

  public static PlaceholderResolver getResolver() {
    return getLocator().getResolver();
  }
}
