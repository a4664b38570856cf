// Stand-in for the service-locator runtime's application context, written from this project's callers: Spring 3's class path XML context.
package jetbrains.springframework.configuration.runtime;

import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MyClassPathXmlApplicationContext extends ClassPathXmlApplicationContext {
  public MyClassPathXmlApplicationContext(String[] configLocations, boolean refresh) throws BeansException {
    super(configLocations, refresh);
  }
}
