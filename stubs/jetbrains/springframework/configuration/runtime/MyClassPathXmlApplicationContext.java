// Stand-in for the service-locator runtime's application context, written from this project's callers: Spring 3's class path XML context.
package jetbrains.springframework.configuration.runtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.ParameterNameDiscoverer;

/**
 * Spring 3.1 reads parameter names from class files with an ASM that can't parse class files of
 * current Java versions; this context takes them from reflection instead (present when compiled
 * with -parameters, else constructor arguments are matched by index and type).
 */
public class MyClassPathXmlApplicationContext extends ClassPathXmlApplicationContext {
  public MyClassPathXmlApplicationContext(String[] configLocations, boolean refresh) throws BeansException {
    super(configLocations, refresh);
  }

  @Override
  protected void customizeBeanFactory(DefaultListableBeanFactory beanFactory) {
    super.customizeBeanFactory(beanFactory);
    beanFactory.setParameterNameDiscoverer(new ParameterNameDiscoverer() {
      public String[] getParameterNames(Method method) {
        return names(method.getParameters());
      }

      public String[] getParameterNames(Constructor constructor) {
        return names(constructor.getParameters());
      }
    });
  }

  private static String[] names(Parameter[] parameters) {
    String[] result = new String[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      if (!parameters[i].isNamePresent()) {
        return null;
      }
      result[i] = parameters[i].getName();
    }
    return result;
  }
}
