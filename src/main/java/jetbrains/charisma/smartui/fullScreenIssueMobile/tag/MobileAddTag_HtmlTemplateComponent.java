/*
 * Renders, for a mobile issue screen, a list of the tags the current user may set or unset on the
 * issue given as the "issue" template parameter, and applies taps on them to the issue's
 * many-to-many "tags" link. The beforeRender handler fills issueTags, and renderTemplate then
 * emits one list item per tag. The click handlers recheck permission, change the link and call
 * invokeTagChange, which commits, queues a refresh of this component and notifies an optional
 * "tagsChanged" callback. invokeTagChange, isStarClicked and isNotTagged each join the executor's
 * session when the thread already runs in it, or else open and close their own.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileAddTag_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Tags shown in the list; set by the beforeRender handler and read by renderTemplate, so it
   * stays null until a beforeRender has run.
   */
  private Iterable<Entity> issueTags;

  public MobileAddTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateRootFile, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateRootFile, templateParameters);
  }

  public MobileAddTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateRootFile) {
    super(null, parentTemplateComponent, templateRootFile);
  }

  public MobileAddTag_HtmlTemplateComponent(TemplateActionController templateActionController, String templateRootFile, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateRootFile, templateParameters);
  }

  public MobileAddTag_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateRootFile, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateRootFile, templateParameters);
  }

  /**
   * Without a root file argument, the template root defaults to "MobileAddTag" and the component
   * has no controller or parent.
   */
  public MobileAddTag_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileAddTag", templateParameters);
  }

  public MobileAddTag_HtmlTemplateComponent() {
    super(null, null, "MobileAddTag");
  }

  @Override
  protected void initEventHandlers() {

    // init beforeRender handler

    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Recomputed before every render from the tags returned for the current user, so a refresh
      // shows the tags allowed at that moment.
      public void invoke(TBuilderContext builderContext) {
        // keep only the tags the current user may set or unset on the issue
        MobileAddTag_HtmlTemplateComponent.this.issueTags = Sequence.fromIterable(IssueTagImpl.getTags(CurrentUserResidence.getResident())).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return IssueTagImpl.canTagUntagIssue((Entity) getTemplateParameters().get("issue"), it, CurrentUserResidence.getResident());
          }
        });
      }
    };

    // Untags parameter 0, the tag entity sent as the button's p0 attribute; the permission is
    // checked again because the tag arrives with the click rather than from issueTags.
    addEventHandler(new TemplateEventHandler(getWidget("removeTag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (IssueTagImpl.canTagUntagIssue((Entity) getTemplateParameters().get("issue"), HtmlComponentUtil.<Entity>getParameter(0, Entity.class), CurrentUserResidence.getResident())) {
          UndirectedAssociationSemantics.removeManyToMany((Entity) getTemplateParameters().get("issue"), "tags", "issues", HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
          invokeTagChange(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        }
      }
    }));

    // The add button is rendered for every listed tag, including ones already on the issue, so
    // isNotTagged keeps a tap from linking the same tag twice; for an issue tagged {A, B}, tapping
    // A does nothing while tapping C links it.
    addEventHandler(new TemplateEventHandler(getWidget("addTag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (IssueTagImpl.canTagUntagIssue((Entity) getTemplateParameters().get("issue"), HtmlComponentUtil.<Entity>getParameter(0, Entity.class), CurrentUserResidence.getResident()) && isNotTagged(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))) {
          UndirectedAssociationSemantics.createManyToMany((Entity) getTemplateParameters().get("issue"), "tags", "issues", HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
          invokeTagChange(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        }
      }
    }));

    // Registers isNotTagged as an event method call under the name in eventMethodCall_isNotTagged,
    // taking the tag from the event parameter named by eventMethodCallParam_standard_tag.
    addEventHandler(new TemplateEventHandler(getEventPath(eventMethodCall_isNotTagged)) {
      public void handle() {
        isNotTagged(ControllerOperations.getEventParameter(eventMethodCallParam_standard_tag, Entity.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // invokeTagChange, isStarClicked and isNotTagged compare this executor's session with the
    // thread's session to decide whether to open their own.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" template parameter, when given, overrides the default id built from the addTagList
    // input name.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addTagList"));
    // Recorded before the hidden-render check, so the refresh id is set even when tryRenderHidden
    // makes the method return early.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<ul");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addTagList"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addTagList"))));
    builderContext.append("\"");

    builderContext.append(" class=\"m-ul m-add-tag-list\"");

    builderContext.append(" data-role=\"none\"");

    builderContext.append(" role=\"none\"");

    builderContext.append(">");

    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // With no listed tags, only the empty ul element is emitted.
    if (QueryOperations.isEmpty(((MobileAddTag_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueTags)) {

    }

    else {
      for (Entity tag : issueTags) {
        builderContext.appendIndent();

        builderContext.append("<li");

        builderContext.append(" class=\"m-li ");
        // m-tag-added marks items whose tag is already in the issue's "tags" link.
        if (QueryOperations.contains(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "tags")), tag)) {
          builderContext.append("m-tag-added");
        }
        builderContext.append("\"");

        builderContext.append(">");

        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // Untag appears only for tags already on the issue and still allowed for the current user;
        // a tag the issue lacks gets only the add button below.
        if (QueryOperations.contains(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "tags")), tag) && IssueTagImpl.canTagUntagIssue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), tag, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();

          builderContext.append("<button");

          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeTag"));
          builderContext.append("\"");

          builderContext.append(" p0=\"");
          // p0 carries the tag as text from the type convert manager, which the removeTag handler
          // reads back as parameter 0 of type Entity.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag)));
          builderContext.append("\"");

          HtmlComponentUtil.addTemplateParamAttributes(builderContext);

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeTag"), tag)));
          builderContext.append("\"");

          builderContext.append(" class=\"jt-button m-btn-decorator m-button m-btn-untag m-corners\"");

          builderContext.append(" data-role=\"none\"");

          builderContext.append(">");
          // contentBuilder
          builderContext.append("Untag");
          builderContext.append("</button>");

          builderContext.appendNewLine();
        }

        builderContext.appendIndent();

        builderContext.append("<button");

        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addTag"));
        builderContext.append("\"");

        builderContext.append(" p0=\"");
        // Same encoding as the Untag button, so the addTag handler receives this tag as parameter
        // 0.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag)));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addTag"), tag)));
        builderContext.append("\"");

        builderContext.append(" class=\"jt-button m-button-stealth m-inset\"");

        builderContext.append(" data-role=\"none\"");

        builderContext.append(">");

        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();

        builderContext.append("<span");

        builderContext.append(" class=\"m-tag-ico ");
        // The icon's CSS class is taken from the IssueTag persistent class for this tag.
        builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\"");

        builderContext.append("></span>");

        builderContext.appendNewLine();

        builderContext.appendIndent();

        builderContext.append("<span");

        builderContext.append(" class=\"m-tagged-text\"");

        builderContext.append(">");
        // contentBuilder
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
        builderContext.append("</span>");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</button>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }

    }

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</ul>");

    builderContext.appendNewLine();
  }

  /**
   * Runs after a click handler has changed the issue's tags: commits that change in the current
   * session, queues a refresh of this component as the command response, then tells the callback
   * whether the tag is the Star tag.
   */
  private void invokeTagChange(final Entity tag) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the current session if it already belongs to the executor
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Committed first, so the refresh and the callback both run after the link change is
      // written.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(MobileAddTag_HtmlTemplateComponent.this, HtmlTemplate.refresh(MobileAddTag_HtmlTemplateComponent.this));
      // the standalone MobileTags page passes no callback
      if (getTemplateParameters().get("tagsChanged") != null)
        ((_FunctionTypes._void_P1_E0<Boolean>) getTemplateParameters().get("tagsChanged")).invoke(isStarClicked(tag));
    } catch (Throwable ex) {
      // When this method opened the session, the executor handles the failure and
      // DoNothingException replaces it; when it joined, the exception goes to the caller, with
      // checked ones wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * True when the tag equals the current user's tag named "Star", looked up with getTag and a
   * false flag; uses the same join-or-open session pattern as invokeTagChange.
   */
  public boolean isStarClicked(final Entity tag) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return isSameEntity(tag, IssueTagImpl.getTag(CurrentUserResidence.getResident(), "Star", false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true when no tag in the issue's "tags" link equals the given one: the filtered
   * sequence's first element is null only when nothing matched, so issue tags {A, B} with tag C
   * give null and true, and tag A gives A and false.
   */
  private boolean isNotTagged(final Entity tag) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return EntityOperations.equals(QueryOperations.getFirst(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("issue"), "tags"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return isSameTag(it, tag);
        }
      })), null);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-safe equality: a null left side matches only a null right side, otherwise
   * left.equals(right) decides.
   */
  private static boolean isSameEntity(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  /**
   * Same rule as isSameEntity, used by isNotTagged's filter.
   */
  private static boolean isSameTag(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  /**
   * Event name under which the isNotTagged handler is registered.
   */
  protected static String eventMethodCall_isNotTagged = "methodCall_isNotTagged";
  /**
   * Name of the event parameter that carries the tag for that handler.
   */
  protected static String eventMethodCallParam_standard_tag = "__param__tag";
}
