/*
 * Turns one JAXB-bound issue element into an IssueStubImpl. The element carries an id attribute
 * plus repeated field and comment children. parse reads every known field through getters that
 * remove their entry from getFieldMap, so anything still left afterwards is reported as an unknown
 * field. Missing, malformed, duplicate or unresolvable values are not thrown but added to the
 * lazily created ItemReport. Custom fields are resolved against the project's sorted fields only
 * when a project is given. The stub is stored only at the very end of parse, so getIssueStub
 * returns null until parse has run.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.IssueCommentStub;
import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.admin.IssueStubImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "issue")
public class IssueBean {
  /**
   * Resolves a group by name; getField turns a null result for a non-empty name into an
   * unknownValue error.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Entity, ? super String> GROUP_CONVERTER = new _FunctionTypes._return_P1_E0<Entity, String>() {
    public Entity invoke(String value) {
      return UserGroupImpl.findUserGroup(value);
    }
  };
  @XmlAttribute(name = "id")
  private String id;
  @XmlElements({@XmlElement(name = "field")})
  private List<FieldBean> fields;
  @XmlElements({@XmlElement(name = "comment")})
  private List<CommentBean> comments;

  /**
   * Built once from fields and then consumed: each getter removes its key, so a second read of the
   * same field finds nothing.
   */
  private Map<String, FieldBean> fieldMap;
  private ItemReport itemReport;
  private IssueStub issueStub;

  public List<FieldBean> getFields() {
    return fields;
  }

  public String getId() {
    return id;
  }

  /**
   * Keys are lower-cased names and lookups lower-case too, so "Summary" and "summary" share one
   * key and the later bean replaces the earlier. The LinkedHashMap keeps document order, which is
   * the order unknown fields are reported in.
   */
  public Map<String, FieldBean> getFieldMap() {
    if (fieldMap == null) {
      fieldMap = MapSequence.fromMap(new LinkedHashMap<String, FieldBean>());
      for (FieldBean fieldBean : ListSequence.fromList(fields)) {
        MapSequence.fromMap(fieldMap).put(fieldBean.getName().toLowerCase(), fieldBean);
      }
    }
    return fieldMap;
  }

  public ItemReport getItemReport() {
    if (itemReport == null) {
      itemReport = new ItemReport();
    }
    return itemReport;
  }

  public IssueStub getIssueStub() {
    return issueStub;
  }

  /**
   * addedIssueNumbers is shared across the issues of one batch to catch numbers repeated within
   * it. With a null project the database uniqueness check and all custom fields are skipped. Every
   * field getter must run before the unknown-field loop near the end, or consumed fields would be
   * reported as unknown.
   */
  public void parse(final Entity project, Set<Long> addedIssueNumbers) {
    IssueStubImpl issueStub = new IssueStubImpl();
    // getLong returns -1 when the number is missing or malformed, so the block below is skipped
    // and no number is set on the stub.
    long numberInProject = getLong("numberInProject", true);
    if (numberInProject >= 0) {
      getItemReport().setItemId(String.valueOf(numberInProject));
      // A number counts as a duplicate if it was seen earlier in this batch or an existing issue
      // of the project already has it. It is still recorded and set on the stub; the report error
      // marks the item as not imported.
      if (SetSequence.fromSet(addedIssueNumbers).contains(numberInProject) ||
              !EntityOperations.equals(project, null) && !QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues")), "Issue", new PropertyEqual("numberInProject", numberInProject)))) {
        getItemReport().notUnique("numberInProject", String.valueOf(numberInProject));
      }
      SetSequence.fromSet(addedIssueNumbers).addElement(numberInProject);
      issueStub.setNumberInProject(numberInProject);
    }
    // consumed so that it is not reported as an unknown field
    getString("projectShortName", false);
    issueStub.setSummary(getString("summary", true));
    issueStub.setDescription(getString("description", false));

    issueStub.setCreated(getInstant("created", true));
    issueStub.setUpdated(getInstant("updated", false));
    issueStub.setUpdater(getUser("updaterName", false));
    issueStub.setResovled(getInstant("resolved", false));

    issueStub.setReporter(getUser("reporterName", true));
    // getUsers returns null when no voterName is given, and drops logins that do not resolve.
    List<Entity> voters = getUsers("voterName");
    issueStub.setVoters(voters);
    // A missing or malformed votes value gives -1, and the count is then taken from the resolved
    // voters. For example, three voterName values with two known logins give votes = 2.
    int votes = getInt("votes", false);
    if (votes == -1) {
      votes = QueryOperations.getSize(voters);
    }
    issueStub.setVotes(votes);

    List<Entity> watchers = getUsers("watcherName");
    issueStub.setWatchers(watchers);

    issueStub.setPermittedGroup(getGroup("permittedGroup", false));

    // Only fields that produced at least one value get an entry.
    final Map<Entity, Iterable<Object>> customFields = MapSequence.fromMap(new HashMap<Entity, Iterable<Object>>());

    if (!EntityOperations.equals(project, null)) {
      for (Entity field : Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getSortedFields(project))) {
        Iterable<Object> values = getCustomField(field);
        if (Sequence.fromIterable(values).isNotEmpty()) {
          MapSequence.fromMap(customFields).put(field, values);
        }
      }
    }
    issueStub.setCustomFields(customFields);

    // Every comment is checked against this issue's report, so comment errors appear under the
    // issue.
    issueStub.setComments(ListSequence.fromList(comments).select(new ISelector<CommentBean, IssueCommentStub>() {
      public IssueCommentStub select(CommentBean it) {
        return it.check(getItemReport());
      }
    }).toListSequence());

    // consumed so that it is not reported as an unknown field
    getInt("commentsCount", false);

    // Whatever the getters did not remove is unused input. It is reported under the name as
    // written in the document, not the lower-cased key.
    for (String fieldName : SetSequence.fromSet(MapSequence.fromMap(getFieldMap()).keySet())) {
      getItemReport().unknownField(MapSequence.fromMap(getFieldMap()).get(fieldName).getName());
    }
    this.issueStub = issueStub;
  }

  /**
   * Only the first value of the field is used. A required field counts as missing both when absent
   * and when empty. The value is returned as is, so "" can come back for an optional field.
   */
  public String getString(String fieldName, boolean required) {
    FieldBean bean = MapSequence.fromMap(getFieldMap()).removeKey(fieldName.toLowerCase());
    String value = (bean != null ?
            ListSequence.fromList(bean.getValues()).first() :
            null);
    if (StringUtils.isEmpty(value) && required) {
      getItemReport().requireField(fieldName);
    }
    return value;
  }

  /**
   * Returns null when the value is missing or is not a parseable long. The value is read as
   * milliseconds since 1970, as the error text states.
   */
  public Long getInstant(String fieldName, boolean required) {
    String value = getString(fieldName, required);
    if (StringUtils.isNotEmpty(value))
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        getItemReport().badFormat(fieldName, value, "number (64-bit) of millis from 1970");
      }
    return null;
  }

  /**
   * -1 means missing or malformed, so an explicit -1 in the input cannot be told apart from those
   * cases.
   */
  public long getLong(String fieldName, boolean required) {
    String value = getString(fieldName, required);
    if (StringUtils.isNotEmpty(value))
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        getItemReport().badFormat(fieldName, value, "number (64-bit)");
        return -1;
      }
    return -1;
  }

  /**
   * Same -1 convention as getLong, limited to 32-bit values; a larger number is reported as bad
   * format.
   */
  public int getInt(String fieldName, boolean required) {
    String value = getString(fieldName, required);
    if (StringUtils.isNotEmpty(value))
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        getItemReport().badFormat(fieldName, value, "number (32-bit)");
        return -1;
      }
    return -1;
  }

  /**
   * An unknown login is reported as badFormat and yields null; an empty login yields null with no
   * extra error beyond the required check.
   */
  public Entity getUser(String fieldName, boolean required) {
    String login = getString(fieldName, required);
    return getUser(fieldName, login);
  }

  /**
   * Not a required field. Returns null when the field is absent or has no values. Otherwise the
   * list can be shorter than the input, since each unknown login is reported and skipped.
   */
  public List<Entity> getUsers(String fieldName) {
    FieldBean bean = MapSequence.fromMap(getFieldMap()).removeKey(fieldName.toLowerCase());
    List<String> logins = (bean != null ?
            bean.getValues() :
            null);
    if (ListSequence.fromList(logins).isNotEmpty()) {
      List<Entity> users = ListSequence.fromList(new ArrayList<Entity>(ListSequence.fromList(logins).count()));
      for (String login : ListSequence.fromList(logins)) {
        Entity user = getUser(fieldName, login);
        if (!EntityOperations.equals(user, null)) {
          ListSequence.fromList(users).addElement(user);
        }
      }
      return users;
    }
    return null;
  }

  private Entity getUser(String fieldName, String login) {
    if (StringUtils.isNotEmpty(login)) {
      Entity user = UserImpl.findUser(login);
      if (!EntityOperations.equals(user, null)) {
        return user;
      } else {
        getItemReport().badFormat(fieldName, login, "user login");
      }
    }
    return null;
  }

  public Entity getGroup(String fieldName, boolean required) {
    return getField(fieldName, required, GROUP_CONVERTER);
  }

  /**
   * Looks the field up by its prototype name. If nothing is found and the field is the project's
   * fix-versions, affected-versions, fix-build or assignee field, it then tries the fixed keys
   * below. Each fallback runs only while no values have been found yet.
   */
  private Iterable<Object> getCustomField(Entity field) {
    String fieldName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
    FieldBean bean = MapSequence.fromMap(getFieldMap()).removeKey(fieldName.toLowerCase());
    Iterable<String> valueStrings = (bean != null ?
            bean.getValues() :
            null);
    List<Object> values = ListSequence.fromList(new ArrayList<Object>());
    // built-in fields may also come under their fixed import names
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne(field, "project"), false))) {
      bean = MapSequence.fromMap(getFieldMap()).removeKey("fixedversion");
      valueStrings = (bean != null ?
              bean.getValues() :
              null);
    }
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(field, "project"), false))) {
      bean = MapSequence.fromMap(getFieldMap()).removeKey("affectsversion");
      valueStrings = (bean != null ?
              bean.getValues() :
              null);
    }
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, IssueBuildService.getFixBuildField(AssociationSemantics.getToOne(field, "project"), false))) {
      bean = MapSequence.fromMap(getFieldMap()).removeKey("fixedinbuild");
      valueStrings = (bean != null ?
              bean.getValues() :
              null);
    }
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, IssueAssigneeService.getAssigneeField(AssociationSemantics.getToOne(field, "project")))) {
      bean = MapSequence.fromMap(getFieldMap()).removeKey("assigneename");
      valueStrings = (bean != null ?
              bean.getValues() :
              null);
    }
    for (String valueString : Sequence.fromIterable(valueStrings)) {
      try {
        // An assignee value equal to the field's nullValueText, ignoring case, means no assignee
        // and adds nothing. Any other value is resolved as a login and reported under "Assignee".
        if (EntityOperations.equals(field, IssueAssigneeService.getAssigneeField(AssociationSemantics.getToOne(field, "project")))) {
          if (valueString != null && !(valueString.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null)))) {
            Entity assignee = getUser("Assignee", valueString);
            if (!EntityOperations.equals(assignee, null)) {
              ListSequence.fromList(values).addElement(assignee);
            }
          }
        } else {
          String actualValue = valueString;
          // Priority values go through getPriorityValueFromString before the generic conversion.
          if (EntityOperations.equals(field, IssuePriorityService.getPriorityField(AssociationSemantics.getToOne(field, "project")))) {
            actualValue = IssuePriorityService.getPriorityValueFromString(AssociationSemantics.getToOne(field, "project"), valueString);
          }
          Object value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(actualValue, field);
          ListSequence.fromList(values).addElement(value);
        }
      } catch (ConstraintsValidationException e) {
        for (DataIntegrityViolationException cause : Sequence.fromIterable(e.getCauses())) {
          getItemReport().unknownValue(fieldName, valueString);
        }
      }
    }
    return values;
  }

  /**
   * Adapts a converter that takes the project and the string to the single-argument form. With a
   * null project it returns null without reading the field, which then stays in the map and is
   * later reported as unknown.
   */
  private <T> T getField(final Entity project, String fieldName, boolean required, final _FunctionTypes._return_P2_E0<? extends T, ? super Entity, ? super String> convert) {
    T field = null;
    if (!EntityOperations.equals(project, null)) {
      field = getField(fieldName, required, new _FunctionTypes._return_P1_E0<T, String>() {
        public T invoke(String value) {
          return convert.invoke(project, value);
        }
      });
    }
    return field;
  }

  /**
   * A non-empty string that the converter cannot map is reported as unknownValue; an empty or
   * missing one returns null silently.
   */
  private <T> T getField(String fieldName, boolean required, _FunctionTypes._return_P1_E0<? extends T, ? super String> convert) {
    String valueS = getString(fieldName, required);
    T value = null;
    if (StringUtils.isNotEmpty(valueS)) {
      value = convert.invoke(valueS);
      if (value == null) {
        getItemReport().unknownValue(fieldName, valueS);
      }
    }
    return value;
  }
}
