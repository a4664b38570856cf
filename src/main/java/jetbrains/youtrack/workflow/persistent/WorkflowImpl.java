/*
 * Implements the persistent behaviour of Workflow entities. A workflow owns rules and a model
 * file. It counts as used in a project only through the projects links of its rules, so attaching,
 * detaching and usage queries all walk the rules. Access checks come from project access: a
 * non-read operation on a workflow in use needs that operation on every using project, and
 * otherwise the user's Project permission decides. A workflow is exported as a zip of the model
 * plus one .js file per rule. update imports such an archive, creating or updating the workflow
 * and its rules and dropping rules absent from the archive. Instance methods take the entity as
 * their last argument and reach each other through DnqUtils.getPersistentClassInstance.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.meta.WorkflowRule;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowImpl extends BasePersistentClassImpl {
  /**
   * Type name under which this instance is registered in run() and looked up by the static
   * constructor.
   */
  private static String __ENTITY_TYPE__ = "Workflow";
  public static final String PACKAGED_WORKFLOW_SUFFIX = ".zip";
  protected static Log log = LogFactory.getLog(WorkflowImpl.class);

  @Override
  public void run() {
    // Registers this object as the persistent class for "Workflow", so every
    // getPersistentClassInstance(..., "Workflow") call in this class resolves to it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    // The base class creates the entity. Only the name is set here, and it is not checked for
    // uniqueness.
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * Unlinks project p from each rule. Once every rule is unlinked, p no longer appears in
   * getProjectsUsages.
   */
  public void detach(final Entity p, final Entity entity) {
    {
      for (final Entity r : (((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(entity, "rules"))))) {
        DirectedAssociationSemantics.removeToMany(r, "projects", p);
      }
    }
  }

  public boolean isActive(final Entity entity) {
    {
      // True when at least one rule reports itself active. A workflow with no rules is inactive.
      return !(QueryOperations.isEmpty(Sequence.fromIterable((((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(entity, "rules"))))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isActive(it);
        }
      })));
    }
  }

  public Iterable<Entity> getProjectsUsagesSorted(final Entity entity) {
    {
      // Same set as getProjectsUsages, ordered by the project name property.
      return QueryOperations.query(getProjectsUsages(entity), "Project", new SortByProperty(null, "name", true));
    }
  }

  public Iterable<Entity> getProjectsUsages(final Entity entity) {
    {
      // Joins the projects of all rules and removes duplicates. A project linked to three rules
      // appears once.
      return QueryOperations.distinct(Sequence.fromIterable((((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(entity, "rules"))))).translate(new ITranslator2<Entity, Entity>() {
        public Iterable<Entity> translate(Entity it) {
          return (((Iterable<Entity>) new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(it, "projects"))));
        }
      }));
    }
  }

  public Entity findRule(final String name, final Entity entity) {
    {
      // First rule of this workflow whose name equals the argument. The caller in update treats a
      // null result as "no such rule".
      return QueryOperations.getFirst(QueryOperations.query((((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(entity, "rules")))), "WorkflowRule", new PropertyEqual("name", name)));
    }
  }

  public boolean isAccessible(final Entity operation, final Entity entity) {
    {
      // Shortcut that checks for the current user.
      return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow")).isAccessible(CurrentUserResidence.getResident(), operation, entity);
    }
  }

  public boolean isAccessible(final Entity user, final Entity operation, final Entity entity) {
    {
      // Access is granted exactly when no denial message is produced.
      return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow")).getAccessMessage(user, operation, entity) == null;
    }
  }

  public String getAccessMessage(final Entity operation, final Entity entity) {
    {
      return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow")).getAccessMessage(CurrentUserResidence.getResident(), operation, entity);
    }
  }

  public String getAccessMessage(final Entity user, final Entity operation, final Entity entity) {
    {
      // The operation is wrapped so the anonymous filter below sees the replaced value after
      // DELETE is mapped to UPDATE.
      final Wrappers._T<Entity> _operation = new Wrappers._T<Entity>(operation);
      // deleting a workflow is checked as updating it
      if (EntityOperations.equals(_operation.value, OperationImpl.DELETE.get())) {
        _operation.value = OperationImpl.UPDATE.get();
      }

      final Iterable<Entity> usages = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow")).getProjectsUsages(entity);
      // The project-based branch applies only when the workflow is used somewhere and the
      // operation is not READ. Example: a workflow used in A and B, with the user allowed to
      // update A only, yields a message naming B. Unused workflows and READ fall through to the
      // user-level Project permission.
      if (QueryOperations.getSize(usages) != 0 && !(EntityOperations.equals(_operation.value, OperationImpl.READ.get()))) {
        final Iterable<Entity> noAccessProjects = Sequence.fromIterable(usages).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(_operation.value, it));
          }
        });
        if (QueryOperations.isEmpty(noAccessProjects)) {
          return null;
        } else {
          // The verb is the lowercased enum constant name of the operation, so a delete request
          // reads "Can't update workflow ...".
          return "Can't " + PrimitiveAssociationSemantics.get(_operation.value, "__ENUM_CONST_NAME__", String.class, null).toLowerCase() + " workflow '" + PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + "' becase it's attached to projects, that you can't update: " + IterableUtils.join(Sequence.fromIterable(noAccessProjects).<String>select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
            }
          }), ", ");
        }
      } else {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Project", _operation.value, user)) {
          return null;
        } else {
          return "Can't " + PrimitiveAssociationSemantics.get(_operation.value, "__ENUM_CONST_NAME__", String.class, null).toLowerCase() + " workflow '" + PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + "' becase you have no rights.";
        }
      }
    }
  }

  public void attach(final Entity p, final Entity entity) {
    {
      for (final Entity r : (((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(entity, "rules"))))) {
        // Links p to every current rule. Rules created later by update get the existing usages
        // linked at creation time.
        DirectedAssociationSemantics.createToMany(r, "projects", p);
      }
    }
  }

  public Entity getOwner(final Entity entity) {
    {
      // Falls back to the root user from the user service when updatedBy is unset.
      return (EntityOperations.equals(AssociationSemantics.getToOne(entity, "updatedBy"), null) ? ((UserService) ServiceLocator.getBean("userService")).getRoot() : AssociationSemantics.getToOne(entity, "updatedBy"));
    }
  }

  public void zip(final File file, final Entity entity) throws IOException {
    final Entity m = AssociationSemantics.<Entity>getToOne(entity, "model");
    // Checked before the file is opened, so a workflow without a model never produces a partial
    // archive.
    if (EntityOperations.equals(m, null)) {
      // Checked before the file is opened. As a result, a workflow without a model never produces
      // a partial archive.
      throw new IllegalStateException("Workflow is corrupted. It contains no workflow source code");
    }
    final ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file);
    try {
      // The model entry comes first and uses the stored name, size and blob content.
      putEntry(zip, PrimitiveAssociationSemantics.get(m, "name", String.class, null), PrimitiveAssociationSemantics.get(m, "size", Long.class, null), PrimitiveAssociationSemantics.getBlob(m, "content"));
      for (final Entity rule : (((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(entity, "rules"))))) {
        // The script is encoded as UTF-8 before writing, so the entry size is its byte length
        // rather than its character count. The rule name goes through encodeFileName plus ".js",
        // which update reverses with decodeFileName.
        final byte[] content = PrimitiveAssociationSemantics.getBlobAsString(rule, "script").getBytes("UTF-8");
        putEntry(zip, WorkflowRule.encodeFileName(PrimitiveAssociationSemantics.get(rule, "name", String.class, null)) + ".js", content.length, new ByteArrayInputStream(content));
      }
    } catch (UnsupportedEncodingException e) {
      // will never happen
      throw new RuntimeException(e);
    } finally {
      // The archive is closed on success and on failure alike.
      zip.close();
    }
  }


  // constructors
  public static Entity constructor(final String name) {
    // The registered instance is looked up with a null entity and builds a new Workflow with the
    // given name.
    return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  //  static methods
  public static void attach(final Entity p, final Iterable<Entity> selected) {
    {
      // The current attachments are read before any link changes, so the removal pass sees the
      // original set.
      final Iterable<Entity> current = getAttached(p);
      for (final Entity w : Sequence.fromIterable(current)) {
        // Workflows attached to p but not selected are detached from p on every rule.
        if (!(QueryOperations.contains(selected, w))) {
          for (final Entity r : (((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(w, "rules"))))) {
            DirectedAssociationSemantics.removeToMany(r, "projects", p);
          }
        }
      }
      // Each selected workflow is linked to p on all of its rules, whether or not it was attached
      // before.
      for (final Entity w : Sequence.fromIterable(selected)) {
        for (final Entity r : (((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(w, "rules"))))) {
          DirectedAssociationSemantics.createToMany(r, "projects", p);
        }
      }
    }
  }

  public static void attachWorkflowToProjects(final Entity w, final Iterable<Entity> selected) {
    {
      // Makes the workflow's project set equal to selected. Example: current {A, B} and selected
      // {B, C} unlinks A from every rule, links C, and leaves B untouched.
      final Iterable<Entity> current = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).getProjectsUsages(w);
      for (final Entity p : Sequence.fromIterable(current)) {
        if (!(QueryOperations.contains(selected, p))) {
          for (final Entity r : (((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(w, "rules"))))) {
            DirectedAssociationSemantics.removeToMany(r, "projects", p);
          }
        }
      }
      for (final Entity p : Sequence.fromIterable(selected)) {
        if (!(QueryOperations.contains(current, p))) {
          for (final Entity r : (((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(w, "rules"))))) {
            DirectedAssociationSemantics.createToMany(r, "projects", p);
          }
        }
      }
    }
  }

  public static Iterable<Entity> getAttached(final Entity p) {
    {
      // Workflows owning at least one rule linked to p, each listed once.
      return QueryOperations.selectDistinct(QueryOperations.<Entity>query(null, "WorkflowRule", new LinkEqual("projects", p)), "workflow");
    }
  }

  public static Entity find(final String name) {
    {
      // First workflow with this name, or null when there is none.
      return QueryOperations.getFirst(QueryOperations.query(null, "Workflow", new PropertyEqual("name", name)));
    }
  }

  public static Entity update(final DiskFileItem fileItem, final boolean createIfNotExist) throws IOException, ZipException {
    final ZipFile zipFile = getZipFile(fileItem);
    try {
      // The upload's base name becomes the workflow name, e.g. "tasks.zip" gives "tasks". The zip
      // is closed after update returns or throws.
      final String name = FilenameUtils.getBaseName(fileItem.getName());
      return update(name, zipFile, createIfNotExist);
    } finally {
      zipFile.close();
    }
  }

  public static Entity update(final String name, final ZipFile file, final boolean createIfNotExist) throws IOException {
    // Wrapped so the anonymous visitors below can read the workflow.
    final Wrappers._T<Entity> workflow = new Wrappers._T<Entity>(find(name));
    if (EntityOperations.equals(workflow.value, null)) {
      if (!(createIfNotExist)) {
        // When no workflow has this name and creation is not allowed, null is returned and nothing
        // is changed.
        return null;
      }
      // create
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_PROJECT.get(), CurrentUserResidence.getResident()))) {
        throw new SecurityException("You have no rights to create workflows");
      }
      workflow.value = constructor(name);
    } else {
      // update
      final String m = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow.value, "Workflow")).getAccessMessage(OperationImpl.UPDATE.get(), workflow.value);
      if (m != null) {
        throw new SecurityException(m);
      }
    }
    final ZipFile zf = file;
    final Enumeration entries = zf.getEntries();
    final List<Entity> processedRules = ListSequence.fromList(new ArrayList<Entity>());
    while (entries.hasMoreElements()) {
      final ZipArchiveEntry e = (ZipArchiveEntry) entries.nextElement();
      if (FilenameUtils.isExtension(e.getName(), "mps")) {
        // A .mps entry replaces the model and sets updated to the entry time. If there are
        // several, the last one read wins.
        DirectedAssociationSemantics.setToOne(workflow.value, "model", PersistentFileImpl.constructor(zf.getInputStream(e), e.getName()));
        PrimitiveAssociationSemantics.set(workflow.value, "updated", e.getTime());
      } else if (FilenameUtils.isExtension(e.getName(), "js")) {
        // rule
        String wrName = FilenameUtils.getBaseName(e.getName());
        wrName = WorkflowRule.decodeFileName(wrName);
        Entity wr = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow.value, "Workflow")).findRule(wrName, workflow.value);
        // A rule name not yet present creates a new rule in the workflow. The new rule is linked
        // to every project the workflow already uses, so it joins the existing attachments.
        if (EntityOperations.equals(wr, null)) {
          final Entity created = WorkflowRuleImpl.constructor(wrName);
          AggregationAssociationSemantics.createOneToMany(workflow.value, "rules", "workflow", created);
          {
            // a new rule is attached to every project the workflow is used in
            Sequence.fromIterable(((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow.value, "Workflow")).getProjectsUsages(workflow.value)).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                DirectedAssociationSemantics.createToMany(created, "projects", it);
              }
            });
          }
          wr = created;
        }
        // Each .js entry replaces the rule's script with its UTF-8 text, normalised through
        // setBlobWithFixedNewlines.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(wr, "script", IOUtils.toString(new InputStreamReader(zf.getInputStream(e), "UTF-8")));
        // Collected so that rules absent from the archive can be found afterwards.
        ListSequence.fromList(processedRules).addElement(wr);
      } else {
        if (log.isWarnEnabled()) {
          log.warn("Unknown file in workflow package [" + e.getName() + "]");
        }
      }
    }
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(workflow.value, "model"), null)) {
      // An archive without a .mps entry is rejected. The entity is attached to the exception only
      // when the workflow has not been removed.
      throw (EntityOperations.isRemoved(workflow.value) ? new ConstraintsValidationException(new UserConstraintValidationException("Archive is corrupted. It contains no workflow source code")) : new ConstraintsValidationException(new UserConstraintValidationException("Archive is corrupted. It contains no workflow source code", (TransientEntity) workflow.value)));
    }
    // rules missing from the archive are removed
    Sequence.fromIterable(QueryOperations.<Entity>exclude((((Iterable<Entity>) new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.<Entity>getToMany(workflow.value, "rules")))), processedRules)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity rule) {
        try {
          AggregationAssociationSemantics.removeOneToMany(workflow.value, "rules", "workflow", rule);
        } catch (EntityRemovedInDatabaseException ex) {
          if (log.isWarnEnabled()) {
            log.warn("Simultaneous workflow update", ex);
          }
        }
      }
    });
    // Records the importing user, which getOwner returns.
    DirectedAssociationSemantics.setToOne(workflow.value, "updatedBy", CurrentUserResidence.getResident());
    return workflow.value;
  }

  private static void putEntry(final ZipArchiveOutputStream zip, final String fileName, final long size, final InputStream content) throws IOException {
    final ZipArchiveEntry e = new ZipArchiveEntry(fileName);
    // The size must be set before putArchiveEntry. The content stream is copied fully but not
    // closed here.
    e.setSize(size);
    zip.putArchiveEntry(e);
    IOUtils.copy(content, zip);
    zip.closeArchiveEntry();
  }

  private static ZipFile getZipFile(final DiskFileItem f) throws ZipException, FileNotFoundException, IOException {
    ZipFile _zf;
    // An upload kept in memory is first written to a temporary file, which the ZipFile is then
    // opened from. The temporary file is deleted right after opening, or scheduled for deletion on
    // exit if that fails.
    if (f.isInMemory()) {
      final File file = File.createTempFile("workflow", "zip");
      try {
        final FileOutputStream out = new FileOutputStream(file);
        try {
          IOUtils.copy(f.getInputStream(), out);
        } finally {
          out.close();
        }
        _zf = new ZipFile(file);
      } finally {
        if (!(file.delete())) {
          file.deleteOnExit();
        }
      }
    } else {
      // An upload already on disk is opened in place from its store location.
      _zf = new ZipFile(f.getStoreLocation());
    }
    return _zf;
  }
}
