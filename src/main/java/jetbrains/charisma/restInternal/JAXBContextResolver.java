package jetbrains.charisma.restInternal;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONWithPadding;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jetbrains.mps.webr.rpc.rest.runtime.RestResource;

import org.apache.commons.lang.StringUtils;

/**
 * The search box's answers (/rest/search/...) go to the page's script, so their JSON is the
 * natural form: lists stay arrays even with one item, numbers and booleans stay unquoted, and
 * attributes carry no "@". Registered with the REST resources (it is a Jersey provider).
 */
@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext>, RestResource {
  private static final Class[] TYPES = {JaxbSuggest.class, JaxbStyledUnderline.class, JaxbStyledUnderlineAndSuggest.class, JaxbUnderline.class, JaxbCommands.class, JaxbUnderlineAndSuggestAndCommands.class};
  private final Set<Class> types = new HashSet<Class>(Arrays.asList(TYPES));
  private final JAXBContext context;

  public JAXBContextResolver() throws JAXBException {
    this.context = new JSONJAXBContext(JSONConfiguration.natural().build(), TYPES);
  }

  public JAXBContext getContext(Class<?> objectType) {
    return (types.contains(objectType) ? context : null);
  }

  /**
   * Wraps the answer for JSONP: the script gets callback(json); "callback" when none is named.
   */
  public static JSONWithPadding jsonp(Object o, String callback) {
    return new JSONWithPadding(new GenericEntity<Object>(o, o.getClass()), (StringUtils.isNotEmpty(callback) ? callback : "callback"));
  }
}
