/*
 * At application start, loads the global OpenID settings and the consumer manager bean inside a
 * transient store session, so both exist before the first OpenID request. A session opened here is
 * aborted if loading throws and committed in the finally block; a session a caller already holds
 * is left alone. stop does nothing.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.openid4java.consumer.ConsumerManager;

public class OpenIdLifecycleListener implements AppLifecycleListener {
  public void start() {
    final boolean wasTransientSession = DnqUtils.getCurrentTransientSession() != null;
    final TransientStoreSession activeSession = DnqUtils.beginTransientSession("start_0");
    try {
        // preload global openId settings and consumer manager
        OpenIdSettingsImpl.getGlobal();
        ((ConsumerManager) ServiceLocator.getBean("dnqConsumerManager")).hashCode();
      } catch (Throwable t) {
        // Only a session this method opened is aborted; unchecked throwables are rethrown
        // unchanged and others are wrapped.
        if (!wasTransientSession) {
          TransientStoreUtil.abort(t, activeSession);
        }
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      } finally {
        if (!wasTransientSession) {
          TransientStoreUtil.commit(activeSession);
        }
      }
  }

  /**
   * Nothing was acquired at start that needs releasing.
   */
  public void stop() {
  }
}
