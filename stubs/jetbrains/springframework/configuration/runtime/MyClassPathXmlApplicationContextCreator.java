// Stand-in for the service-locator runtime's context factory, written from this project's callers.
package jetbrains.springframework.configuration.runtime;

import org.springframework.beans.BeansException;

public interface MyClassPathXmlApplicationContextCreator {
  MyClassPathXmlApplicationContext create(String[] configLocations, boolean refresh) throws BeansException;
}
