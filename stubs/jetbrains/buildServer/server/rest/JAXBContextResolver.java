// Stand-in for the CI server's REST client JAXB context provider: written from this project's callers (TeamcityRest).
package jetbrains.buildServer.server.rest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildType;
import jetbrains.buildServer.server.rest.data.BuildTypes;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.buildServer.server.rest.data.Projects;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.VcsRoot;

/** Gives Jersey one JAXB context for all REST data beans; other types get Jersey's default. */
@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext> {
  private static final Class<?>[] TYPES = {Projects.class, Project.class, BuildTypes.class, BuildType.class, Builds.class, Build.class, Changes.class, Change.class, User.class, VcsRoot.class};

  private final JAXBContext context;
  private final Set<Class<?>> types = new HashSet<Class<?>>(Arrays.asList(TYPES));

  public JAXBContextResolver() throws JAXBException {
    context = JAXBContext.newInstance(TYPES);
  }

  public JAXBContext getContext(Class<?> type) {
    return types.contains(type) ? context : null;
  }
}
