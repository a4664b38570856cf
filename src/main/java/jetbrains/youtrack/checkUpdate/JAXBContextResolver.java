package jetbrains.youtrack.checkUpdate;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Gives the update client's Jersey reader one JAXB context for the update service's answer.
 */
@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext> {
  private final JAXBContext context;

  public JAXBContextResolver() throws JAXBException {
    context = JAXBContext.newInstance(Products.class);
  }

  public JAXBContext getContext(Class<?> type) {
    return (type == Products.class ? context : null);
  }
}
