package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.api.json.JSONWithPadding;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.TokenStyleUtil;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.RecentCommandsCache;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Search-box endpoints for suggestions and query styling, and the same for a command field of a
 * project. Every method requires a logged-in user and runs inside a transient session.
 */
@Path("/search")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class SearchResource implements RestResource {
  @Path("/suggest")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  @GET()
  public JSONWithPadding get_Suggest(@QueryParam(value = "callback") String callback, @QueryParam(value = "project") String project, @QueryParam(value = "query") String query, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit) {
    // Only a call that found no session open commits or aborts it. A call nested in an existing
    // session leaves that session to its owner.
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_Suggest_0");
    try {
      // The check runs inside the try, so a failed check also takes the abort path.
      IsLoggedInSecurityConstraint.check();
      Context context = createContext(project);
      return jsonp(getSuggests(query, caret, optionsLimit, context), callback);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      // Checked throwables are wrapped so they can be rethrown without being declared.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @Path("/underline")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  @GET()
  public JSONWithPadding get_Underline(@QueryParam(value = "callback") String callback, @QueryParam(value = "project") String project, @QueryParam(value = "query") String query) {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_Underline_0");
    try {
      IsLoggedInSecurityConstraint.check();
      Context context = createContext(project);
      return jsonp(getUnderline(query, context), callback);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @Path("/underlineAndSuggest")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  @GET()
  public JSONWithPadding get_UnderlineAndSuggest(@QueryParam(value = "callback") String callback, @QueryParam(value = "project") String project, @QueryParam(value = "query") String query, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit) {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_UnderlineAndSuggest_0");
    try {
      IsLoggedInSecurityConstraint.check();
      Context context = createContext(project);
      // Both parts are built from one context, so underline and suggestions use the same project
      // lookup.
      return jsonp(new JaxbStyledUnderlineAndSuggest(getUnderline(query, context), getSuggests(query, caret, optionsLimit, context)), callback);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @Path("/command")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  @GET()
  public JSONWithPadding get_Command(@QueryParam(value = "callback") String callback, @QueryParam(value = "project") String project, @QueryParam(value = "command") String command, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit) {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_Command_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // As the command intellisense: an empty command is a blank, and the caret defaults to
      // its end.
      command = (command == null || command.length() == 0 ? " " : command);
      caret = (caret == null ? command.length() : caret);
      ICommandList commandList = CommandUtil.parse(command, createContext(project));
      Iterable<SuggestItem> items = Sequence.fromIterable(CommandUtil.suggest(commandList, caret, true, (optionsLimit != null && optionsLimit >= 1 ? optionsLimit : 15))).concat(Sequence.fromIterable(RecentCommandsCache.get(CurrentUserResidence.getResident()).getSuggests(command, caret)));
      Iterable<StyleRange> ranges = Sequence.fromIterable(commandList.getCells()).select(new ISelector<ICell, StyleRange>() {
        public StyleRange select(ICell it) {
          return new StyleRange(it.getStart(), it.getEnd() - it.getStart(), TokenStyleUtil.getStyle(it), null);
        }
      });
      // the commands the text would run: those that parse, without the blanks between them
      Iterable<String> commands = Sequence.fromIterable(commandList.getCommands()).where(new IWhereFilter<ICommand>() {
        public boolean accept(ICommand it) {
          return !(it.isError()) && it.getText().trim().length() > 0;
        }
      }).select(new ISelector<ICommand, String>() {
        public String select(ICommand it) {
          return it.getText();
        }
      });
      return jsonp(new JaxbUnderlineAndSuggestAndCommands(new JaxbStyledUnderline(command, ranges), new JaxbSuggest(command, caret, items), new JaxbCommands(commands)), callback);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  private JaxbSuggest getSuggests(String query, Integer caret, Integer optionsLimit, Context context) {
    // A missing query counts as empty, and a missing caret as the end of the query. For example,
    // query "abc" with no caret gives caret 3.
    query = (query == null ? "" : query);
    caret = (caret == null ? query.length() : caret);
    return new JaxbSuggest(query, caret, getSuggestsItems(query, caret, optionsLimit, context));
  }

  private Iterable<SuggestItem> getSuggestsItems(String query, Integer caret, Integer optionsLimit, Context context) {
    query = (query == null ? "" : query);
    caret = (caret == null ? query.length() : caret);
    // A null, zero or negative limit falls back to 15, so optionsLimit=0 becomes 15.
    optionsLimit = (optionsLimit != null && optionsLimit >= 1 ? optionsLimit : 15);
    Iterable<SuggestItem> recentSuggestionsItems = RecentQueryCache.getSuggests(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), query, caret);
    // Parser suggestions come first and recent-query suggestions are appended after them.
    // optionsLimit goes only to the parser, so the recent items are not capped here.
    return Sequence.fromIterable(((Parser) ServiceLocator.getBean("parser")).suggest(query, context, caret, optionsLimit)).concat(Sequence.fromIterable(recentSuggestionsItems));
  }

  private JaxbStyledUnderline getUnderline(String query, Context context) {
    query = (query == null ? "" : query);
    Iterable<StyleRange> ranges = ((Parser) ServiceLocator.getBean("parser")).getStyleRanges(query, context);
    return new JaxbStyledUnderline(query, ranges);
  }

  // The project parameter is passed to findProject as given, even when null.
  private Context createContext(String project) {
    return new Context(ProjectImpl.findProject(project));
  }

  // Serialization and callback wrapping are delegated to JAXBContextResolver.
  JSONWithPadding jsonp(Object o, String callback) {
    return JAXBContextResolver.jsonp(o, callback);
  }
}
