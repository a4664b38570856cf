/*
 * Renders an HTML panel for one issue entity, which is passed as the "issue" template parameter.
 * The panel starts with a list of the issue's number, store version, timestamps, draft owner and
 * projects. A table follows, with one row per stored history version, pairing each old version
 * with the version that followed it. Before rendering, the issue is reattached and cached in
 * current, which the render method reads throughout. The rendered reset link raises an event
 * handled by resetNumberInProject, which gives the issue a new number from its project inside a
 * transaction and reports it in an info message.
 */
package jetbrains.charisma.historyWatcher;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps the issue for the current render in current. The constructors only forward to the base
 * template component; the forms without a template name fix it to "SecretIssueHistory".
 */
public class SecretIssueHistory_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Set by the before-render handler from the reattached issue parameter and may be null. Each
   * render branch tests it before use, while resetNumberInProject reads the raw template parameter
   * instead.
   */
  private Entity current;

  public SecretIssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretIssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SecretIssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SecretIssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * No action controller and no parent component are set here, only the fixed template name and
   * the given parameters.
   */
  public SecretIssueHistory_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SecretIssueHistory", templateParameters);
  }

  public SecretIssueHistory_HtmlTemplateComponent() {
    super(null, null, "SecretIssueHistory");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render so that current always reflects the issue parameter of this render
    // rather than a value cached from an earlier one.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // The parameter entity is reattached to the current transient store session before
        // anything reads it, and DnqUtils.cast treats the result as an Issue. The result can be
        // null, which the render branches handle.
        current = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue");
      }
    };
    // Uses the same "resetNumberInProject" name as the reset link rendered below. Renaming one
    // without the other would leave the link without this handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetNumberInProject")) {
      @Override
      public void handle() {
        resetNumberInProject();
      }
    }
    );
  }

  @Override
  protected void createExecutor() {
    // resetNumberInProject uses this per-request executor to open and close its own transaction
    // when it is not already running inside the executor's session.
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is built from the labeled input name and the issue. It becomes the refresh
    // target, and the hidden-render check below also uses it.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secretIssueHistory"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    // When the base class renders the component in hidden form, nothing below runs and no panel
    // markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("secretIssueHistory"));
    builderContext.append("\"");
    // parameters
    builderContext.append(" p0=\"");
    // The p0 attribute holds the issue parameter turned into text by the typeConvertManager bean
    // and HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secretIssueHistory"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"historyIssue\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetNumberInProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetNumberInProject"))));
    builderContext.append("\"");
    // The href does nothing when followed. The link has no navigation target of its own.
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("Reset number in project");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // If the reattach returned null, only a placeholder list item is written. Every item in this
    // branch dereferences current, for example current.getUpToDateVersion(), and would throw on
    // null.
    if (!(EntityOperations.equals(current, null))) {
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("current number ");
    // The number shown is whatever IssueImpl.getId returns for current, escaped for HTML.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(current, "Issue")).getId(current)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("up-to-date db version ");
    // Shows the version the store reports through getUpToDateVersion. It can be compared with the
    // Version lines in the history table below.
    builderContext.append(HtmlStringUtil.html(current.getUpToDateVersion()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("created ");
    // The created and updated properties are read as Long values and printed in Joda's full
    // date-time format. Unlike the table rows, no conversion to the viewer's time zone happens
    // here.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(current, "created", null), DateTimeFormat.fullDateTime(), null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("updated ");
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(current, "updated", null), DateTimeFormat.fullDateTime(), null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();

    // Written only when current has a draft owner. The name shown is read through the issue
    // template parameter, the entity that current was reattached from.
    if (!(EntityOperations.equals(((IssueImpl)DnqUtils.getPersistentClassInstance(current, "Issue")).getDraftOwner(current), null))) {
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("draft owner ");
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getDraftOwner((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "User")).getVisibleNameWithLogin(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getDraftOwner((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("project ");
    // The project is reached through the to-one project link of current, and its shortName
    // property is printed.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "project"), "shortName", String.class, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();

    // Queries every Project whose issues link includes current. This may give zero, one or several
    // items, independently of the single project link printed just above.
    for (final Entity project : QueryOperations.query(null, "Project", new LinkEqual("issues", current))) {
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("incoming project ");
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    }
    } else {
    builderContext.appendIndent();
    builderContext.append("<li>reattached entity is null</li>");
    builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();

    // The table needs a non-null, non-new issue with at least one history entry. current is tested
    // again because the null branch above does not return.
    if (!(EntityOperations.equals(current, null)) && !(EntityOperations.isNew(current)) && !(QueryOperations.isEmpty(EntityOperations.getHistory(current)))) {
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cellpadding=\"");
    // Cell padding and cell spacing are both 10. The border attribute is written with an empty
    // value.
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\"");
    builderContext.append(" cellspacing=\"");
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\"");
    builderContext.append(" border=\"\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty string and a newline are written here, which adds only whitespace to the markup.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.append("Who");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.append("Previous");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.append("Current");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.append("Changes");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    // Each change is an older version of the issue, and getNextVersion(change) is the version that
    // followed it. The four columns therefore show who made the next version, the old values, the
    // next values and a per-field comparison. Rows come out in reverse of the order getHistory
    // returns.
    for (Entity change : QueryOperations.reverse(EntityOperations.getHistory(current))) {
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The author becomes a link to the User page only when the viewer's own profile passes
    // isAccessible for READ. Otherwise the name is plain text. The check is made on the current
    // user's profile, not on the author's.
    if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"))) {
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
      // The login of whoever made the next version becomes the userLogin query parameter,
      // converted by the typeConvertManager bean. "<no user>" is passed as the fallback argument
      // of the property read.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", ((String)PrimitiveAssociationSemantics.get(((IssueImpl)DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)), "login", String.class, "<no user>")), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((IssueImpl)DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)), "User")).getVisibleName(((IssueImpl)DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((IssueImpl)DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)), "User")).getVisibleName(((IssueImpl)DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)))));
    builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The time the next version was updated is converted into the viewing user's time zone before
    // it is printed in full date-time form.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl)DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdated(EntityOperations.getNextVersion(change)), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Version: ");
    // The version number shown belongs to the next version, the state this row leads to, not to
    // the old version in the Previous column.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(EntityOperations.getVersion(EntityOperations.getNextVersion(change)))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Previous column: each property of the old version is written as name:value followed by a
    // line break.
    for (String changeName : change.getPropertyNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(changeName));
    builderContext.append(":");
    builderContext.append(HtmlStringUtil.html(change.getProperty(changeName)));
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }

    // For each link name of the old version, the Issue metadata from the transientEntityStore bean
    // decides the output. Multi-valued ends list every target's toString, a single end prints its
    // one target, and names missing from the metadata get a notice.
    for (String linkChangeName : change.getLinkNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(linkChangeName));
    builderContext.append(":");

    if ((((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName) != null)) {
    builderContext.appendIndent();

    if ((((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName).getCardinality()).isMultiple()) {
    builderContext.appendIndent();

    EntityIterator entityIterator;
    {
      entityIterator = change.getLinks(linkChangeName).iterator();
      while (entityIterator.hasNext()) {
        builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(entityIterator.next().toString()));
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }
    }
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(change.getLink(linkChangeName)));
    builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    // The apostrophe is already written as the entity &#39;, so this fixed text is appended
    // without passing through HtmlStringUtil.html.
    builderContext.append("Can&#39;t get entity metadata for link: ");
    builderContext.append(HtmlStringUtil.html(linkChangeName));
    builderContext.appendNewLine();
    }
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }

    // For blobs only the names are written, each followed by a colon. Their contents are never
    // read.
    for (String changeBlob : change.getBlobNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(changeBlob));
    builderContext.append(":");
    builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Current column: properties are enumerated from the next version. A property present only in
    // the next version therefore shows here even when the Previous column lacks it.
    for (String changeName : EntityOperations.getNextVersion(change).getPropertyNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(changeName));
    builderContext.append(":");
    builderContext.append(HtmlStringUtil.html(EntityOperations.getNextVersion(change).getProperty(changeName)));
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }

    // Link names still come from the old version, not the next one, so both columns list the same
    // links in the same order. Only the targets are read from the next version.
    for (String linkChangeName : change.getLinkNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(linkChangeName));
    builderContext.append(":");

    if ((((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName) != null)) {
    builderContext.appendIndent();

    if ((((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName).getCardinality()).isMultiple()) {
    builderContext.appendIndent();

    EntityIterator entityIterator;
    {
      entityIterator = EntityOperations.getNextVersion(change).getLinks(linkChangeName).iterator();
      while (entityIterator.hasNext()) {
        builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(entityIterator.next().toString()));
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }
    }
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(EntityOperations.getNextVersion(change).getLink(linkChangeName)));
    builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    builderContext.append("Can&#39;t get entity metadata for link: ");
    builderContext.append(HtmlStringUtil.html(linkChangeName));
    builderContext.appendNewLine();
    }
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }

    // As in the Previous column, only blob names of the next version are listed, without their
    // contents.
    for (String changeBlob : EntityOperations.getNextVersion(change).getBlobNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(changeBlob));
    builderContext.append(":");
    builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Changes column: each property of the old version is compared with the same property of the
    // next version through equalProperties. For example, old "Open" against next "Fixed" prints a
    // bold different, while null against null prints identical. Properties found only in the next
    // version are not compared.
    for (String changeName : change.getPropertyNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(changeName));
    builderContext.append(":");

    if ((equalProperties(change.getProperty(changeName), EntityOperations.getNextVersion(change).getProperty(changeName)))) {
    builderContext.appendIndent();
    builderContext.append("identical");
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.append("different");
    builderContext.append("</b>");
    builderContext.appendNewLine();
    }
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }

    for (String linkChangeName : change.getLinkNames()) {
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(linkChangeName));
    builderContext.append(":");

    if ((((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName) != null)) {
    builderContext.appendIndent();

    // Multi-valued links are not compared and print unknown. A single link is compared through
    // equalLinks on the old and next targets.
    if ((((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName).getCardinality()).isMultiple()) {
    builderContext.appendIndent();
    builderContext.append("unknown");
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();

    if ((equalLinks(change.getLink(linkChangeName), EntityOperations.getNextVersion(change).getLink(linkChangeName)))) {
    builderContext.appendIndent();
    builderContext.append("identical");
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.append("different");
    builderContext.append("</b>");
    builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    } else {
    // A link name that the Issue metadata does not know also prints unknown, matching the notice
    // in the other two columns.
    builderContext.appendIndent();
    builderContext.append("unknown");
    builderContext.appendNewLine();
    }
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    }

    // blobs come here
    builderContext.appendIndent();
    builderContext.append("");
    // blobs
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    } else {
    builderContext.appendIndent();
    // Reached when current is null, when it is new, or when its history is empty.
    builderContext.append("Issue has no history");
    builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Gives the issue the next issue number of its project and commits it. The new value is then
   * sent back to the client in an info message.
   */
  public void resetNumberInProject() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession transientSession = exec.getThreadSession();
    boolean useExec;
    // With no thread session, or one that differs from the executor's, prolog opens a session and
    // this call owns start, exception handling and epilog. Otherwise it joins the session already
    // running and leaves those steps to its caller.
    if (transientSession == null || transientSession != exec.getSession()) {
      transientSession = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }

    try {
      if (useExec) {
        exec.start();
      }
      {
        // The project is read through the issue's to-one project link, and nextIssueNumber is
        // called once. Its result is stored in numberInProject as a Long. This line uses the issue
        // template parameter, not current.
        PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("issue"), "numberInProject", Long.valueOf(((ProjectImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project"), "Project")).nextIssueNumber(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project"))), Long.class);
        // The change is committed before the message is built. The number read back on the next
        // line is therefore the one just assigned, giving for example "New issue id:42".
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "New issue id:" + (Long)PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("issue"), "numberInProject", Long.class, null)));
      }
    } catch (final Throwable ex) {
      // When this call owns the transaction, the executor handles the failure and
      // DoNothingException is thrown in place of the original. Inside a caller's session, the
      // error is rethrown as is, or wrapped in a RuntimeException when it is checked.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        // Runs only for a session this call opened, and it runs whether or not the body threw.
        exec.epilog(transientSession);
      }
    }
  }

  /**
   * Null-tolerant equality. Two nulls are equal, a null and a non-null are unequal, and otherwise
   * a.equals(b) decides. For example, (null, "x") gives false and ("x", "x") gives true.
   */
  private static boolean equalProperties(Object a, Object b) {
    if (a != null) {
      return (a.equals(b));
    } else {
      return a == b;
    }
  }

  /**
   * Applies the same rule as equalProperties to single link targets, so whether two target
   * entities count as identical rests on their equals method.
   */
  private static boolean equalLinks(Object a, Object b) {
    if (a != null) {
      return (a.equals(b));
    } else {
      return a == b;
    }
  }
}
