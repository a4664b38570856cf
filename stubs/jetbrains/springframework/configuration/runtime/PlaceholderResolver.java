// Stand-in for the service-locator runtime's placeholder resolver, written from this project's callers, on Spring 3's PropertyPlaceholderConfigurer.
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Resolves ${...} placeholders in the XML configs and, afterwards, single settings by key for the code.
 */
public class PlaceholderResolver extends PropertyPlaceholderConfigurer {
  private volatile Properties properties;
  private int mode = SYSTEM_PROPERTIES_MODE_FALLBACK;

  @Override
  public void setSystemPropertiesMode(int systemPropertiesMode) {
    super.setSystemPropertiesMode(systemPropertiesMode);
    mode = systemPropertiesMode;
  }

  @Override
  protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) throws BeansException {
    properties = props;
    super.processProperties(beanFactory, props);
  }

  /**
   * A bare key gives its value (null when unset); a text holding ${key} gets its placeholders replaced.
   */
  public String parseStringValue(String value) {
    if (value == null) {
      return null;
    }
    final Properties props = getProperties();
    final boolean bareKey = !value.contains(placeholderPrefix);
    final String text = bareKey ? placeholderPrefix + value + placeholderSuffix : value;
    final boolean[] unresolved = new boolean[1];
    PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper(placeholderPrefix, placeholderSuffix, valueSeparator, true);
    String result = helper.replacePlaceholders(text, new PropertyPlaceholderHelper.PlaceholderResolver() {
      public String resolvePlaceholder(String placeholderName) {
        String v = PlaceholderResolver.this.resolvePlaceholder(placeholderName, props, mode);
        if (v == null) {
          unresolved[0] = true;
        }
        return v;
      }
    });
    return bareKey && unresolved[0] && result.equals(text) ? null : result;
  }

  protected Properties getProperties() {
    Properties props = properties;
    if (props == null) {
      try {
        props = mergeProperties();
      } catch (IOException e) {
        throw new IllegalStateException("Can't load properties", e);
      }
      properties = props;
    }
    return props;
  }
}
