/*
 * Releases the application's resources at shutdown in a fixed order. The lifecycle listeners that
 * init starts last are stopped first, then the asynchronous SOAP processor is finished and the
 * SOAP client released. Finally the JavaBeans introspection caches and resource bundle caches are
 * cleared.
 */
package jetbrains.charisma.main;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.plugins.AppLifecycleListeners;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YouTrackShutdown {

    protected static Log log = LogFactory.getLog(YouTrackShutdown.class);

    public static void shutdown() {
        ((AppLifecycleListeners)ServiceLocator.getBean("appLifecycleListeners")).stop();
        ((JiraSoapAsyncProcessor)ServiceLocator.getBean("jiraSoapAsyncProcessor")).finish();
        JiraSoapClient.release();

        Introspector.flushCaches();
        // clear ResourceBundle caches via reflection
        try {
            // Looked up by reflection, so a missing method is only logged as a warning and
            // invocation failures as errors; none of them stops shutdown.
            Method clearCache = ResourceBundle.class.getMethod("clearCache");
            clearCache.invoke(YouTrackShutdown.class.getClassLoader());
        } catch (NoSuchMethodException nsme) {
            if (log.isWarnEnabled()) {
                log.warn("Can't find ResourceBundle.clearCache. This method is available since java 1.6!", nsme);
            }
        } catch (InvocationTargetException ite) {
            if (log.isErrorEnabled()) {
                log.error("Can't invoke ResourceBundle.clearCache.", ite);
            }
        } catch (IllegalAccessException iae) {
            if (log.isErrorEnabled()) {
                log.error("Can't invoke ResourceBundle.clearCache.", iae);
            }
        }
    }
}
