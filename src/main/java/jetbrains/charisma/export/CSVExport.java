/*
 * Streams a set of issues to an HTTP response as UTF-8 CSV. The public export returns a
 * ResponseAction that sets the response headers, runs inside a transient session and calls the
 * private export. The private export caps the number of issues, selects the custom-field
 * prototypes that are accessible in the issues' projects, and writes a header line followed by one
 * line per issue. Header and rows walk the same prototype list, so the custom-field columns line
 * up. get memoizes the custom-field lookup for each project and prototype pair.
 */
package jetbrains.charisma.export;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.runtime.response.ResponseAction;

public class CSVExport {
  /**
   * Both separators are commas. The tag list can share the field delimiter because append puts
   * each value inside double quotes.
   */
  private static final String FIELDS_SEPARATOR = ",";
  private static final String INTERNAL_SEPARATOR = ",";

  private CSVExport() {
  }

  private static void export(HttpServletResponse res, Iterable<Entity> issues) throws IOException {
    // Caps the export at the "maxExportItems" value read from the applicationMetaData bean.
    issues = QueryOperations.take(issues, (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null));
    // The distinct projects of the exported issues decide which custom-field prototypes get a
    // column.
    Iterable<Entity> mentionedProjects = QueryOperations.selectDistinct(issues, "project");
    List<Entity> prototypes = ListSequence.fromList(new ArrayList<Entity>());
    // Prototypes come sorted by "ordinal", so the column order is stable, and only those
    // accessible to the current user across the mentioned projects are kept.
    for (Entity prototype : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true)))) {
      if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isAccessibleIn(mentionedProjects, CurrentUserResidence.getResident(), true, prototype)) {
        ListSequence.fromList(prototypes).addElement(prototype);
      }
    }
    // Maps project to a map from prototype to that project's custom field, which saves repeated
    // lookups across issues in the same project.
    Map<Entity, Map<Entity, Entity>> cache = MapSequence.fromMap(new HashMap<Entity, Map<Entity, Entity>>());
    // Autoflush is off and output goes through a 64 KB buffer; checkError forces a flush.
    final PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8"), 64 * 1024), false);

    writeHeader(pw, prototypes);

    for (Entity i : issues) {
      append(pw, ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i));

      pw.append(FIELDS_SEPARATOR);
      // A missing project name is exported as "<undefined>".
      append(pw, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(i, "project"), "name", String.class, "<undefined>"));

      pw.append(FIELDS_SEPARATOR);
      append(pw, tags(i));

      pw.append(FIELDS_SEPARATOR);
      append(pw, (String) PrimitiveAssociationSemantics.get(i, "summary", String.class, null));
      pw.append(FIELDS_SEPARATOR);
      append(pw, ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(i, "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(i, "reporter")));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(i, "created", null)));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(i, "updated", null)));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(i, "resolved", null)));

      // Every prototype adds a separator. When the issue's project has no such field, nothing else
      // is written, so the cell stays empty and the columns keep their alignment.
      for (Entity prototype : ListSequence.fromList(prototypes)) {
        pw.append(FIELDS_SEPARATOR);
        Entity field = get(cache, AssociationSemantics.getToOne(i, "project"), prototype);
        if (!(EntityOperations.equals(field, null))) {
          append(pw, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getWrapper(i, field, prototype).getPresentation());
        }
      }
      pw.append(FIELDS_SEPARATOR);
      append(pw, PrimitiveAssociationSemantics.getBlobAsString(i, "description"));
      pw.append(FIELDS_SEPARATOR);
      append(pw, Integer.toString(((Integer) PrimitiveAssociationSemantics.get(i, "votes", Integer.class, null))));

      // Rows end in CRLF. checkError flushes and reports any write failure, and the IOException
      // stops the export at the first failing row.
      pw.append("\r\n");
      if (pw.checkError())
        throw new IOException("Can't flush");
    }
    pw.close();

  }

  /**
   * Builds the inner map lazily for each project. A stored null counts as a miss, so it triggers
   * the lookup again on the next call.
   */
  private static Entity get(Map<Entity, Map<Entity, Entity>> cache, Entity project, Entity prototype) {
    Map<Entity, Entity> m = MapSequence.fromMap(cache).get(project);
    if (m == null) {
      m = MapSequence.fromMap(new HashMap<Entity, Entity>());
      MapSequence.fromMap(cache).put(project, m);
    }
    Entity field = MapSequence.fromMap(m).get(prototype);
    if (EntityOperations.equals(field, null)) {
      field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
      MapSequence.fromMap(m).put(prototype, field);
    }
    return field;
  }

  /**
   * Joins tag names with INTERNAL_SEPARATOR, so tags "a" and "b" give "a,b" and an issue with no
   * tags gives "".
   */
  private static String tags(Entity i) {
    StringBuilder s = new StringBuilder();
    boolean first = true;
    for (Entity t : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getTags(i))) {
      if (!first)
        s.append(INTERNAL_SEPARATOR);
      else
        first = false;
      s.append((String) PrimitiveAssociationSemantics.get(t, "name", String.class, null));
    }
    return s.toString();
  }

  /**
   * Must list the columns in the same order the row loop writes them: fixed fields, one per
   * prototype, then Description and Votes.
   */
  private static void writeHeader(PrintWriter pw, List<Entity> prototypes) throws IOException {
    append(pw, "Issue Id");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Project");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Tags");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Summary");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Reporter");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Created");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Updated");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Resolved");
    for (Entity prototype : ListSequence.fromList(prototypes)) {
      pw.append(FIELDS_SEPARATOR);
      append(pw, (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    }
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Description");
    pw.append(FIELDS_SEPARATOR);
    append(pw, "Votes");
    pw.append("\r\n");
    if (pw.checkError())
      throw new IOException("Can't flush");
  }

  /**
   * A null timestamp becomes an empty cell. Otherwise the time is converted to the current user's
   * time zone and printed in Joda's full date-time style.
   */
  private static String formatDate(Long d) {
    return (DateTimeOperations.isNull(d) ? "" : DateTimeOperations.print(DateTimeOperations.convert(d, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), null));
  }

  /**
   * A null value becomes empty. Inner quotes are doubled, so say "hi" becomes say ""hi"", and CRLF
   * is reduced to LF.
   */
  private static String quote(String s) {
    if (s == null)
      return "";
    if (s.indexOf('\"') >= 0)
      s = s.replaceAll("\"", "\"\"");
    // repair line breaks
    s = s.replaceAll("\r\n", "\n");
    return s;
  }

  /**
   * Wraps every value in double quotes, so commas and line breaks stay inside one CSV field.
   */
  private static void append(PrintWriter pw, String s) {
    pw.append('\"');
    pw.append(quote(s));
    pw.append('\"');
  }

  /**
   * The session work is deferred: nothing runs until the framework calls doAction with the
   * response.
   */
  public static ResponseAction export(final Iterable<Entity> issues, final String fileName) throws IOException {
    return new ResponseAction() {
      public void doAction(HttpServletResponse res) throws IOException {
        // Commit and abort happen only when no transient session existed beforehand. An outer
        // session is left for its owner to finish.
        boolean ownsSession = false;
        if (DnqUtils.getCurrentTransientSession() == null) {
          ownsSession = true;
        }
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("doAction_0");
        try {
          res.setContentType("text/csv");
          res.setCharacterEncoding("UTF-8");
          CacheControlUtil.setNonCacheableHeaders(res);
          // quotes and line breaks would break out of the header value
          res.setHeader("Content-Disposition", "filename=\"" + String.valueOf(fileName).replaceAll("[\"\\r\\n]", "_") + ".csv\"");
          CSVExport.export(res, issues);
        } catch (Throwable e) {
          if (ownsSession) {
            TransientStoreUtil.abort(e, transientSession);
          }
          // Runtime exceptions pass through unchanged, while checked ones such as IOException are
          // wrapped, because doAction rethrows everything as unchecked.
          if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
          }
          throw new RuntimeException(e);
        } finally {
          if (ownsSession) {
            TransientStoreUtil.commit(transientSession);
          }
        }
      }
    };
  }
}
