/*
 * Renders an issue's comment list as HTML plus a client-side script, with one child component per
 * shown comment and an optional add-comment form. onEnter sets defaults and subscribes a listener
 * to the issue entity, and onDestroy removes it. Before each render a handler reloads the comments
 * and their count and decides how many to show. The fields shared by that handler, the "loadMore"
 * click event, renderTemplate and doBuildComponentTree pick which tail of the comment sequence is
 * shown: the last three when the list is scrollable and long, otherwise the last lastLoaded, which
 * grows by 100 per click.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueChangeUtil;
import jetbrains.charisma.smartui.issueCommon.CompositeCommentItem;
import jetbrains.charisma.smartui.issueCommon.IssueUI;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "Comments" template. Its state lives in the fields below and is kept
 * between renders of the same instance, so a "loadMore" click followed by a refresh keeps the
 * paging position.
 */
public class Comments_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cap on comments shown in the scrollable view. It is set to 3 in onEnter and used both in the
   * header text and to skip all but the last few items.
   */
  private int maxShownComments;
  /**
   * Count of accessible comments, recomputed before every render. It, not the size of
   * issueComments, drives every skip offset and the empty check.
   */
  private int numberOfComments;
  /**
   * True when the "scrollable" parameter is set and numberOfComments exceeds maxShownComments. It
   * takes precedence over moreToLoad when choosing what to render.
   */
  private boolean manyComments;
  /**
   * True while more than one further page of 100 lies beyond lastLoaded; it makes the "Load
   * more..." link appear.
   */
  private boolean moreToLoad;
  private Iterable<CompositeCommentItem> issueComments;
  /**
   * How many of the newest comments are displayed when paging. It starts at min(count, 100) and
   * only grows through the "loadMore" handler.
   */
  private int lastLoaded;
  /**
   * Listener registered on the issue in onEnter and removed in onDestroy; the same instance must
   * reach both calls.
   */
  private IEntityListener listener;
  /**
   * Set in onEnter and cleared after the first beforeRender, so paging is initialised once per
   * entry and later renders keep lastLoaded.
   */
  private boolean firstTime;

  public Comments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the template is named "Comments" and has neither a controller nor a
   * parent.
   */
  public Comments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Comments", templateParameters);
  }

  public Comments_HtmlTemplateComponent() {
    super(null, null, "Comments");
  }

  /**
   * Installs the before-render handler that recomputes the comment state, and the click handler of
   * the "loadMore" widget. Both write the fields that renderTemplate and doBuildComponentTree
   * later read.
   */
  protected void initEventHandlers() {

    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Items come from the issue's comments combined with related changes, using the change
        // renderer for related comments. Each item exposes its comment through comment(), which
        // the child keys use.
        Comments_HtmlTemplateComponent.this.issueComments = IssueUI.getCommentsWithRelatedChanges(((Entity) Comments_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), IssueChangeUtil.getChangeRendererForRelatedComments());
        // The count comes from a separate query of accessible comments, not from the sequence
        // above. This is the value the skip offsets are based on.
        Comments_HtmlTemplateComponent.this.numberOfComments = QueryOperations.getSize(((jetbrains.charisma.persistent.IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) Comments_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getAccessibleComments(false, ((Entity) Comments_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))));
        // Only the first render after onEnter resets paging. For example, 250 comments give
        // moreToLoad true and lastLoaded 100, exactly 100 give false and 100, and 40 give false
        // and 40.
        if (Comments_HtmlTemplateComponent.this.firstTime) {
          Comments_HtmlTemplateComponent.this.moreToLoad = Comments_HtmlTemplateComponent.this.numberOfComments > 100;
          Comments_HtmlTemplateComponent.this.lastLoaded = (Comments_HtmlTemplateComponent.this.moreToLoad ? 100 : Comments_HtmlTemplateComponent.this.numberOfComments);
        }
        Comments_HtmlTemplateComponent.this.firstTime = false;
        // The "scrollable" parameter is unboxed here, so it must be supplied as a non-null
        // Boolean. For example, a scrollable list with 5 comments and a cap of 3 gives true, so
        // only the last 3 are shown.
        Comments_HtmlTemplateComponent.this.manyComments = (Boolean) Comments_HtmlTemplateComponent.this.getTemplateParameters().get("scrollable") && Comments_HtmlTemplateComponent.this.numberOfComments > Comments_HtmlTemplateComponent.this.maxShownComments;
      }
    };
    // Each click widens the window by 100 until the rest fits. With 250 comments and lastLoaded
    // 100, 150 remain, so lastLoaded becomes 200 and moreToLoad stays true. On the next click 50
    // remain, so lastLoaded becomes 250 and the link disappears.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("loadMore").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Comments_HtmlTemplateComponent.this.moreToLoad = Comments_HtmlTemplateComponent.this.numberOfComments - Comments_HtmlTemplateComponent.this.lastLoaded > 100;
        Comments_HtmlTemplateComponent.this.lastLoaded = (moreToLoad ? lastLoaded + 100 : Comments_HtmlTemplateComponent.this.numberOfComments);
        // Queues a refresh of this component as the command response. Because firstTime is already
        // false, the re-render keeps the new lastLoaded instead of resetting it.
        Widget.addCommandResponseSafe(Comments_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comments_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Must run before the first render, because it sets firstTime, the cap and the listener that
   * rendering depends on.
   */
  protected void onEnter() {
    // Later code unboxes "printView" under a negation, so a missing value would throw. Defaulting
    // it to false selects the interactive view unless the caller asks for print.
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
    this.firstTime = true;
    maxShownComments = 3;
    // The listener is tied to the user resident at entry time and to this component, and is
    // attached to the entity passed as "issue".
    listener = new CommentsIssueListener(CurrentUserResidence.getResident(), this);
    EventsMultiplexer.getInstance().addListener((Entity) this.getTemplateParameters().get("issue"), listener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes the base cleanup run even when removing the listener throws.
    try {
      EventsMultiplexer.removeListenerSafe(((Entity) this.getTemplateParameters().get("issue")), listener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Emits the outer div, an optional header, one child Comment component per shown item, the
   * add-comment form when allowed, and a script block, in that order. The child keys and the item
   * selection must match doBuildComponentTree.
   */
  protected void renderTemplate(java.util.Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Element template.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // The refresh element id lets HtmlTemplate.refresh replace exactly this div, which the
    // "loadMore" handler relies on.
    this.setRefreshElementId(id);

    // When tryRenderHidden reports that it handled the element under this id, the method returns
    // before emitting anything else.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Element template reference path
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issue_comments_div"));
    builderContext.append("\"");
    // The p0 attribute carries the issue converted to a string by the type converter,
    // HTML-escaped.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");

    // Template call parameters represented as data attributes.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-comments\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no accessible comments, neither the header, nor the comment frame, nor any child
    // comment is emitted.
    if (numberOfComments > 0) {
      // A scrollable, long list shows the last maxShownComments items plus a link to the issue
      // page, built from the issue id, whose text gives the total. No paging link appears in this
      // case.
      if (manyComments) {
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b>Last ");
        builderContext.append(HtmlStringUtil.html(maxShownComments));
        builderContext.append(" comments are shown. </b><a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((jetbrains.charisma.persistent.IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">Click to see all ");
        builderContext.append(HtmlStringUtil.html(numberOfComments));
        builderContext.append(" comments</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else if (moreToLoad) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"load-comments\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b>Last ");
        // The header shows lastLoaded, not the total count.
        builderContext.append(HtmlStringUtil.html(lastLoaded));
        builderContext.append(" comments are shown. </b><a");
        builderContext.append(" cn=\"");
        // Element template reference path
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loadMore"));
        builderContext.append("\"");

        // Template call parameters represented as data attributes.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loadMore"))));
        builderContext.append("\"");

        // The link target does nothing by itself; the click is handled through the widget's
        // "click" event registered in initEventHandlers.
        builderContext.append(" href=\"javascript:void(0)\">Load more...</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // The script below looks up this "comment_content" frame to attach the expand listener when
      // the list is scrollable.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // Element template reference path
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comment_content"));
      builderContext.append("\"");

      // Template call parameters represented as data attributes.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content"))));
      builderContext.append("\"");
      builderContext.append(" class=\"commentsFrame\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"commentsContent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // Chooses the tail of the sequence to show. With manyComments it skips count minus cap (10
        // comments and a cap of 3 skip 7). With moreToLoad it skips count minus lastLoaded (250
        // and 100 skip 150). Otherwise it shows all items. The result is materialised into a list
        // before iterating.
        for (final CompositeCommentItem c : Sequence.fromIterable(manyComments ? Sequence.fromIterable(issueComments).skip(numberOfComments - maxShownComments) : moreToLoad ? Sequence.fromIterable(issueComments).skip(numberOfComments - lastLoaded) : issueComments).toListSequence()) {
          builderContext.appendIndent();

          // Each comment gets a fresh parameter map holding edit mode off, plus the issue, the
          // attachment callback and the print flag passed down from this component.
          Map<String, Object> templateParameters = new StringHashMap();
          templateParameters.put("consolidatedContent", c);
          templateParameters.put("editMode", false);
          templateParameters.put("attachmentUpdated", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
          templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          templateParameters.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;

          if (currentTemplateComponent != null) {
            // The child key is derived from the comment, so the same comment maps to the same
            // child across re-renders.
            String templateId = ParameterUtil.getParameterString("c", c.comment());
            // Reuse the already existing child component if there is one.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(templateId);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, templateId, templateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(templateParameters);
            }
          } else {
            // Without a current component the child is created unparented and gets its parameters
            // afterwards.
            childTemplateComponent = new Comment_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(templateParameters);
          }
          // The reference name "c" and the comment as call parameter are set on the child whether
          // it is new or reused.
          childTemplateComponent.setRefName("c");
          childTemplateComponent.setCallParam(c.comment());
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            // Registering the child under its template name lets the next render find it as an old
            // child.
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // When there are no comments, a guest sees the text "Issue has no comments"; other users see
      // nothing here.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("Issue has no comments");
        builderContext.appendNewLine();
      }
    }

    // The add-comment form appears only outside print view, and only when the current user has the
    // create-comment permission in the issue's project.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView") && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), ((jetbrains.charisma.persistent.IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getProject(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();

      {

        Map<String, Object> templateParameters = new StringHashMap();
        templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        templateParameters.put("scrollable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"));
        templateParameters.put("replyTo", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
        templateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          // A fixed key is used because at most one add-comment form is built per list, so it is
          // reused across renders.
          String templateId = "ac";
          // Reuse the already existing child component if there is one.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateId);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, templateId, templateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(templateParameters);
          }
        } else {
          childTemplateComponent = new AddComment_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(templateParameters);
        }
        childTemplateComponent.setRefName("ac");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
    }
    // The client script is emitted only outside print view, into the named JavaScript content
    // block.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // The script finds the outer div by its widget id and the issue's string form, the same
      // value written into the p0 attribute.
      builderContext.append("var cc = cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issue_comments_div"))));
      builderContext.append("\", [\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"]);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("var ");
      // The JS variable name is derived from "commentsList" and the issue. Each later reference in
      // this block recomputes the same name.
      builderContext.append(ParameterUtil.getParameterString("commentsList", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append(" = new charisma.smartui.CommentsList({contentDiv: cc, mouseOverItemClass: \"comment-selected\", selectedItemClass: \"comment-selected\", scrollable: ");
      builderContext.append(Boolean.toString((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The list object goes to whichever page hosts it: to the selected row of the issues list
      // after a 10 ms delay, to an existing full-screen issue at once, or to a full-screen issue
      // checked once more after 10 ms.
      builderContext.append("if (!charisma.smartui.App.APP.fullIssueScreen) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("if (charisma.smartui.App.APP.issuesList) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("//wiating untilll command processors ends after refresh processor");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.App.APP.issuesList.getSelected().setComments(");
      builderContext.append(ParameterUtil.getParameterString("commentsList", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append(");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.App.APP.issuesList.unhandleKeys();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(ParameterUtil.getParameterString("commentsList", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append(".focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 10);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else if (charisma.smartui.FullScreenIssue.instance) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("//If we have instance of FullScreenIssue");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.FullScreenIssue.instance.setCommentsList(");
      builderContext.append(ParameterUtil.getParameterString("commentsList", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append(");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("//Wait some until FullScreenIssue be initialized");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("if (charisma.smartui.FullScreenIssue.instance) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.FullScreenIssue.instance.setCommentsList(");
      builderContext.append(ParameterUtil.getParameterString("commentsList", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append(");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 10);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // When scrollable, the comment frame gets an expand listener with the argument 500 if the
      // frame exists, and the page then scrolls to the comments div.
      builderContext.append("if (");
      builderContext.append(Boolean.toString((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("if (cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "comment_content"))));
      builderContext.append("\", [])) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.component.ElementExpander.addExpandListener(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "comment_content"))));
      builderContext.append("\", []), 500);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cc).scrollTo();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();

      // Closes the script block; the closing div that follows belongs to the outer div opened at
      // the start.
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    return;
  }

  /**
   * Builds the same child tree as renderTemplate without emitting markup. It uses the same tail
   * selection and keys for Comment children, and the same condition and key "ac" for AddComment.
   */
  protected void doBuildComponentTree(java.util.Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (numberOfComments > 0) {
      {
        for (final CompositeCommentItem c : Sequence.fromIterable(manyComments ? Sequence.fromIterable(issueComments).skip(numberOfComments - maxShownComments) : moreToLoad ? Sequence.fromIterable(issueComments).skip(numberOfComments - lastLoaded) : issueComments).toListSequence()) {
          Map<String, Object> templateParameters = new StringHashMap();
          templateParameters.put("consolidatedContent", c);
          templateParameters.put("editMode", false);
          templateParameters.put("attachmentUpdated", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
          templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          templateParameters.put("printView", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;

          if (currentTemplateComponent != null) {
            String templateId = ParameterUtil.getParameterString("c", c.comment());
            // An old child found by key is reused with new parameters; otherwise a new one is
            // created under this component. Either way it is registered on the current component.
            TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent(templateId);
            if (oldTemplateComponent != null) {
              oldTemplateComponent.setTemplateParameters(templateParameters);
              childTemplateComponent = oldTemplateComponent;
            } else {
              childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, templateId, templateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component the child is built from the parameters alone and is not
            // registered anywhere.
            childTemplateComponent = new Comment_HtmlTemplateComponent(templateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    // Must mirror the condition in renderTemplate; otherwise the component tree and the rendered
    // markup would disagree about whether the form exists.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView") && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), ((jetbrains.charisma.persistent.IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getProject(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), CurrentUserResidence.getResident())) {


      {

        Map<String, Object> templateParameters = new StringHashMap();
        templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        templateParameters.put("scrollable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"));
        templateParameters.put("replyTo", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
        templateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          String templateId = "ac";
          TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent(templateId);
          if (oldTemplateComponent != null) {
            oldTemplateComponent.setTemplateParameters(templateParameters);
            childTemplateComponent = oldTemplateComponent;
          } else {
            childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, templateId, templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AddComment_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
