package jetbrains.charisma.plugins;

/**
 * Told when the application has started and when it stops; AppLifecycleListeners runs each in a
 * transient session.
 */
public interface AppLifecycleListener {
  void start();

  void stop();
}
