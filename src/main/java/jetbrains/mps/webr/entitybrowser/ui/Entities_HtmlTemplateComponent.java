/*
 * Renders one table row that lists every stored entity of the type named by the "entityType"
 * template parameter, and removes an entity when a delete event arrives. onEnter loads all
 * entities of that type into the shared entities field. renderTemplate iterates that same field,
 * and delete reads its first element to rebuild an id, so onEnter must run before either of them.
 * The entity table is emitted only when the parent component's loaded-types set contains the type;
 * otherwise the row stays empty. The handler registered in initEventHandlers passes a local id to
 * delete, which works inside a transaction taken from the component's executor.
 */
package jetbrains.mps.webr.entitybrowser.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Entities_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled by onEnter with every entity of the requested type from the persistent store's thread
   * session. Both rendering and delete read it, and it is never reassigned elsewhere.
   */
  private Iterable<Entity> entities;
  public Entities_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> pars) {
    super(null, parentTemplateComponent, refName, pars);
  }
  public Entities_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }
  public Entities_HtmlTemplateComponent(TemplateActionController cont, String refName, Map<String, Object> pars) {
    super(cont, null, refName, pars);
  }
  public Entities_HtmlTemplateComponent(TemplateActionController cont, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> pars) {
    super(cont, parentTemplateComponent, refName, pars);
  }
  /**
   * Standalone use: there is no controller and no parent, and the ref name is fixed to "Entities".
   * Rendering casts the parent to EntityTypes_HtmlTemplateComponent, so a component built this way
   * has no parent to satisfy that cast.
   */
  public Entities_HtmlTemplateComponent(Map<String, Object> pars) {
    super(null, null, "Entities", pars);
  }
  public Entities_HtmlTemplateComponent() {
    super(null, null, "Entities");
  }
  /**
   * The handler reads "__param__localId" as a Long and passes it to delete(long). Auto-unboxing
   * means a missing parameter (null) throws a NullPointerException before delete runs.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        Entities_HtmlTemplateComponent.this.delete(ControllerOperations.<Long>getEventParameter("__param__localId", Long.class));
      }
    });
  }
  /**
   * delete relies on this executor to find or open the store session, so it must be set before any
   * event is handled.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * The "entityType" parameter is cast to String and used as the entity type name for getAll.
   * Every entity in the result therefore shares one type, which delete depends on.
   */
  protected void onEnter() {
    entities = ((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getAll((String)getTemplateParameters().get("entityType"));
  }
  protected void renderTemplate(Map<String, Object> rootTemplateParameters, TBuilderContext builder) {
    // The element id is derived from "entities" plus the entity type, so each type gets its own
    // row id. Registering it as the refresh element lets HtmlTemplate.refresh(this) in delete
    // re-render only this row.
    String id = ParameterUtil.getParameterString("entities", (String)builder.getCurrentTemplateComponent().getTemplateParameters().get("entityType"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, it has already rendered the hidden form, and nothing else
    // is emitted.
    if (tryRenderHidden(rootTemplateParameters, builder, id)) {
      return;
    }
    builder.appendIndent();
    builder.append("<tr id=\"");
    builder.append(HtmlStringUtil.html(builder.checkId("entities", (String)builder.getCurrentTemplateComponent().getTemplateParameters().get("entityType"))));
    builder.append("\" class=\"");
    builder.append(InlineClassIdMap.getInstance().getId("Entities_4w03nl_a1a0"));
    builder.append("\">");
    builder.appendNewLine();
    builder.increaseIndent();
    {
      // The parent must be an EntityTypes_HtmlTemplateComponent, or this cast fails. The table is
      // shown only if the parent's loaded-types set contains this type name. Otherwise the output
      // is an empty tr with no cells.
      if (SetSequence.fromSet(EntityTypes_HtmlTemplateComponent.get$LoadedTypes((EntityTypes_HtmlTemplateComponent)((Entities_HtmlTemplateComponent)builder.getCurrentTemplateComponent()).getParentTemplateComponent())).contains((String)builder.getCurrentTemplateComponent().getTemplateParameters().get("entityType"))) {
        builder.appendIndent();
        builder.append("<td colspan=\"2\">");
        builder.appendNewLine();
        builder.increaseIndent();
        builder.appendIndent();
        builder.append("<table border=\"1\">");
        builder.appendNewLine();
        builder.increaseIndent();
        builder.appendIndent();
        builder.append("<thead>");
        builder.appendNewLine();
        builder.increaseIndent();
        builder.appendIndent();
        builder.append("<tr>");
        builder.appendNewLine();
        builder.increaseIndent();
        builder.appendIndent();
        builder.append("<td>Id</td>");
        builder.appendNewLine();
        builder.appendIndent();
        builder.append("<td>Version</td>");
        builder.appendNewLine();
        builder.appendIndent();
        builder.append("<td>Properties</td>");
        builder.appendNewLine();
        builder.appendIndent();
        builder.append("<td>Links</td>");
        builder.appendNewLine();
        builder.decreaseIndent();
        builder.appendIndent();
        builder.append("</tr>");
        builder.appendNewLine();
        builder.decreaseIndent();
        builder.appendIndent();
        builder.append("</thead>");
        builder.appendNewLine();
        // One table row per loaded entity; each row's id comes from checkId with "er" and the
        // entity.
        for (Entity entity : entities) {
          builder.appendIndent();
          builder.append("<tr id=\"");
          builder.append(HtmlStringUtil.html(builder.checkId("er", entity)));
          builder.append("\">");
          builder.appendNewLine();
          builder.increaseIndent();
          builder.appendIndent();
          builder.append("<td>");
          builder.appendNewLine();
          builder.increaseIndent();
          builder.appendIndent();
          // A named anchor whose name is the entity id string, written before the visible id text.
          builder.append("<a name=\"");
          builder.append(HtmlStringUtil.html(entity.getId().toString()));
          builder.append("\"></a>");
          builder.appendNewLine();
          builder.appendIndent();
          builder.append(HtmlStringUtil.html(entity.getId().toString()));
          builder.appendNewLine();
          builder.appendIndent();
          builder.append("<a");
          builder.append(" cn=\"");
          // The Delete link's cn holds the ref path for "deleteEntity". p0 carries only the local
          // part of the entity id, converted to a string by the typeConvertManager bean.
          builder.append(builder.getCurrentTemplateComponent().getRefPath("deleteEntity"));
          builder.append("\"");
          builder.append(" p0=\"");
          builder.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(entity.getId().getLocalId())));
          builder.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builder);
          builder.append(" id=\"");
          // The element id combines "id", the labeled input name for "deleteEntity", and the local
          // id. This gives each entity's Delete link a distinct id within this row.
          builder.append(HtmlStringUtil.html(builder.checkId("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("deleteEntity"), entity.getId().getLocalId())));
          builder.append("\"");
          builder.append(" href=\"javascript:void(0)\">Delete</a>");
          builder.appendNewLine();
          builder.decreaseIndent();
          builder.appendIndent();
          builder.append("</td>");
          builder.appendNewLine();
          builder.appendIndent();
          builder.append("<td>");
          // Second column: the entity's version number, HTML-escaped.
          builder.append(HtmlStringUtil.html(entity.getVersion()));
          builder.append("</td>");
          builder.appendNewLine();
          builder.appendIndent();
          builder.append("<td>");
          builder.appendNewLine();
          builder.increaseIndent();
          builder.appendIndent();
          builder.append("<table border=\"1\">");
          builder.appendNewLine();
          builder.increaseIndent();
          // Each property becomes a two-cell row holding the name and the value in square
          // brackets.
          for (String propertyName : entity.getPropertyNames()) {
            builder.appendIndent();
            builder.append("<tr>");
            builder.appendNewLine();
            builder.increaseIndent();
            builder.appendIndent();
            builder.append("<td>");
            builder.append(HtmlStringUtil.html(propertyName));
            builder.append("</td>");
            builder.appendNewLine();
            builder.appendIndent();
            builder.append("<td>[");
            // The property name is lowercased before the check. For example, "userPassword"
            // becomes "userpassword", which contains "password", so the cell shows the escaped
            // text "<hidden>" instead of the stored value.
            builder.append(HtmlStringUtil.html((propertyName.toLowerCase().contains("password") ? "<hidden>" : entity.getProperty(propertyName))));
            builder.append("]</td>");
            builder.appendNewLine();
            builder.decreaseIndent();
            builder.appendIndent();
            builder.append("</tr>");
            builder.appendNewLine();
          }
          builder.decreaseIndent();
          builder.appendIndent();
          builder.append("</table>");
          builder.appendNewLine();
          builder.decreaseIndent();
          builder.appendIndent();
          builder.append("</td>");
          builder.appendNewLine();
          builder.appendIndent();
          builder.append("<td>");
          builder.appendNewLine();
          builder.increaseIndent();
          builder.appendIndent();
          builder.append("<table border=\"1\">");
          builder.appendNewLine();
          builder.increaseIndent();
          // Each link name gets a row whose second cell holds a nested table of all entities
          // reached through that link.
          for (String linkName : entity.getLinkNames()) {
            builder.appendIndent();
            builder.append("<tr>");
            builder.appendNewLine();
            builder.increaseIndent();
            builder.appendIndent();
            builder.append("<td>");
            builder.append(HtmlStringUtil.html(linkName));
            builder.append("</td>");
            builder.appendNewLine();
            builder.appendIndent();
            builder.append("<td>");
            builder.appendNewLine();
            builder.increaseIndent();
            builder.appendIndent();
            builder.append("<table>");
            builder.appendNewLine();
            builder.increaseIndent();
            // For each target, a "go" link carries five parameters: p0 is the source entity, p1
            // the link name, p2 the target, p3 the target's type, and p4 the target id string. The
            // same five values feed checkId below, so the element id is unique per source, link
            // and target.
            for (Entity link : entity.getLinks(linkName)) {
              builder.appendIndent();
              builder.append("<tr>");
              builder.appendNewLine();
              builder.increaseIndent();
              builder.appendIndent();
              builder.append("<td><a");
              builder.append(" cn=\"");
              builder.append(builder.getCurrentTemplateComponent().getRefPath("go"));
              builder.append("\"");
              builder.append(" p0=\"");
              builder.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(entity)));
              builder.append("\"");
              builder.append(" p1=\"");
              builder.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(linkName)));
              builder.append("\"");
              builder.append(" p2=\"");
              builder.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(link)));
              builder.append("\"");
              builder.append(" p3=\"");
              builder.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(link.getType())));
              builder.append("\"");
              builder.append(" p4=\"");
              builder.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(link.getId().toString())));
              builder.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builder);
              builder.append(" id=\"");
              builder.append(HtmlStringUtil.html(builder.checkId("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("go"), entity, linkName, link, link.getType(), link.getId().toString())));
              builder.append("\"");
              builder.append(" href=\"javascript:void(0)\">");
              // The link text is the target type, a space, and the target id string.
              builder.append(HtmlStringUtil.html(link.getType()));
              builder.append(" ");
              builder.append(HtmlStringUtil.html(link.getId().toString()));
              builder.append("");
              // The target is looked up again by id in the persistent store's thread session. When
              // that lookup yields null, a red "Broken" marker is written inside the link.
              if (EntityOperations.equals(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getEntity(link.getId()), null)) {
                builder.appendIndent();
                builder.append("<strong style=\"color: red\">Broken</strong>");
                builder.appendNewLine();
              }
              builder.append("</a></td>");
              builder.appendNewLine();
              builder.decreaseIndent();
              builder.appendIndent();
              builder.append("</tr>");
              builder.appendNewLine();
            }
            builder.decreaseIndent();
            builder.appendIndent();
            builder.append("</table>");
            builder.appendNewLine();
            builder.decreaseIndent();
            builder.appendIndent();
            builder.append("</td>");
            builder.appendNewLine();
            builder.decreaseIndent();
            builder.appendIndent();
            builder.append("</tr>");
            builder.appendNewLine();
          }
          builder.decreaseIndent();
          builder.appendIndent();
          builder.append("</table>");
          builder.appendNewLine();
          builder.decreaseIndent();
          builder.appendIndent();
          builder.append("</td>");
          builder.appendNewLine();
          builder.decreaseIndent();
          builder.appendIndent();
          builder.append("</tr>");
          builder.appendNewLine();
        }
        // These steps close the nested table and cell opened for the entity listing, undoing the
        // two indent increases made before the table header.
        builder.decreaseIndent();
        builder.appendIndent();
        builder.append("</table>");
        builder.appendNewLine();
        builder.decreaseIndent();
        builder.appendIndent();
        builder.append("</td>");
        builder.appendNewLine();
      }
    }
    // This closing step runs whether or not the type was loaded, so the outer tr is always
    // balanced.
    builder.decreaseIndent();
    builder.appendIndent();
    builder.append("</tr>");
    builder.appendNewLine();
  }
  /**
   * Removes the entity of the loaded type with the given local id. It reuses the executor's
   * session when that session is already the thread's session; otherwise it opens a transaction of
   * its own via prolog and start. runInTransaction records which case applies, so only an opened
   * transaction gets epilog and exception handling.
   */
  public void delete(long localId) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tx = exec.getThreadSession();
    boolean runInTransaction;
    // This branch is taken when there is no thread session, or when the thread's session differs
    // from the executor's. In both cases a new transaction is required.
    if (tx == null || tx != exec.getSession()) {
      tx = exec.prolog();
      runInTransaction = true;
    } else
      runInTransaction = false;
    try {
      if (runInTransaction) {
        exec.start();
      }
      {
        // The type id comes from the first loaded entity, which works because onEnter loaded only
        // one type. For example, if the first entity has type id 3 and localId is 17, this builds
        // PersistentEntityId(3, 17). It assumes entities holds at least one element.
        EntityId id = new PersistentEntityId(QueryOperations.getFirst(entities).getId().getTypeId(), localId);
        // The entity is fetched through the transient store's session rather than the persistent
        // one used for reading, so the removal is made within the executor's transaction.
        Entity entityToRemove = ((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(id);
        EntityOperations.remove(entityToRemove);
        // A refresh response re-renders this row under the refresh element id set during
        // rendering. A second response shows "Entity removed", with 2000 as the duration argument.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Entity removed", 2000));
      }
    }
    catch (Throwable ex) {
      // In its own transaction, the executor handles the failure, and a DoNothingException is
      // thrown in its place. When joined to an outer session, runtime exceptions propagate
      // unchanged, and checked ones are wrapped in a RuntimeException.
      if (runInTransaction) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
    finally {
      // epilog runs only for a transaction this method opened, whether the body succeeded or
      // failed. A joined outer session is left for its owner to finish.
      if (runInTransaction) {
        exec.epilog(tx);
      }
    }
  }
}
