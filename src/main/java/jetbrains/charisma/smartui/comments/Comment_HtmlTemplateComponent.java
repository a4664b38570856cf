/*
 * Renders one comment row as an HTML table and keeps it current. onEnter registers a listener on
 * the comment held in the "consolidatedContent" item; that listener queues a refresh of this
 * component when the comment's text or deleted flag changes, and onDestroy removes it.
 * renderTemplate writes the table and builds its child components: user info and text always, and
 * the related-change row unless printView is true. Old children are reused by template name.
 * doBuildComponentTree creates the same children with the same parameters but writes no markup, so
 * the two methods must be changed together. onEnter defaults "printView" to false before either
 * method runs, because both unbox it as a Boolean.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.issueCommon.CompositeCommentItem;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Comment_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Kept in a field so onDestroy can remove the same instance that onEnter registered.
   */
  private IEntityListener<Entity> listener;
  /**
   * Reset to false on every onEnter and read only when rendering the exp attribute.
   */
  private boolean expanded;

  public Comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Comment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Comment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two parameterless-parent constructors use the fixed template name "Comment" and have no
   * action controller or parent component.
   */
  public Comment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Comment", templateParameters);
  }

  public Comment_HtmlTemplateComponent() {
    super(null, null, "Comment");
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // printView defaults to false
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
    CurrentUserResidence.getResident();
    // Every entry starts collapsed, whatever the state was before a re-entry.
    expanded = false;

    listener = new EntityAdapter<Entity>() {
      @Override
      public void updatedSync(final Entity old, final Entity current) {

        // hasChanges on the old transient entity reports whether this update touched the named
        // property. Only a change to "text" or "deleted" refreshes the row; edits to any other
        // property leave the rendered table as it is.
        if (EntityOperations.hasChanges((TransientEntity) old, "text") || EntityOperations.hasChanges((TransientEntity) old, "deleted")) {
          // Adds the refresh to the response of the current command instead of rendering directly,
          // and HtmlTemplate.refresh targets this component.
          Widget.addCommandResponseSafe(Comment_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comment_HtmlTemplateComponent.this));
        }
      }
    };
    // The listener is tied to the comment entity itself, not to the item. The parameter must be a
    // CompositeCommentItem; if it is missing, the cast and call fail here with a
    // NullPointerException.
    EventsMultiplexer.getInstance().addListener(((CompositeCommentItem) getTemplateParameters().get("consolidatedContent")).comment(), listener);
  }

  @Override
  protected void onDestroy() {
    // The try/finally lets super.onDestroy run even if removing the listener throws.
    try {
      // Looks the comment up again from the template parameters. It has to be the same entity used
      // in onEnter, or the listener stays registered.
      EventsMultiplexer.removeListenerSafe(((CompositeCommentItem) getTemplateParameters().get("consolidatedContent")).comment(), listener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter if one is given, and otherwise is derived from the
    // labeled input name "comment_content_row" and the comment. Storing it as the refresh element
    // id lets a refresh replace exactly this table.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content_row"), ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the table markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path of the "comment_content_row" element.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comment_content_row"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the comment converted to a string by the "typeConvertManager" bean and then
    // HTML-escaped, like every other attribute value written here.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment())));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same arguments that produced the refresh id above, so the emitted id
    // attribute matches the element that a refresh looks for.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content_row"), ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment())));
    builderContext.append("\"");
    // The class always starts with "commentsRow " and gains "comment-has-change" only when the
    // item has a change, giving class="commentsRow comment-has-change" in that case and
    // class="commentsRow " otherwise.
    builderContext.append(" class=\"commentsRow ");
    if (((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).change() != null) {
      builderContext.append("comment-has-change");
    }
    builderContext.append("\"");
    builderContext.append(" exp=\"");
    // The ternary yields Boolean true or "", so the output is exp="true" when expanded and exp=""
    // when not.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Comment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).expanded ? true : ""));
    builderContext.append("\"");
    builderContext.append(" _id=\"");
    // _id carries the comment entity's id.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment().getId()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each opening tag is followed by increaseIndent and each closing tag preceded by
    // decreaseIndent, so the output nests table, tbody and tr.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A fresh parameter map is built on every render, so a reused child never keeps values from an
    // earlier pass.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("comment", ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "CommentUserInfo";
      // If a child named "CommentUserInfo" exists from an earlier build, it is reused and only its
      // parameters are replaced, so its state survives re-rendering. Otherwise a new child is
      // created with this component as its parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is created standalone, with no parent.
      childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("CommentUserInfo");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration under the template name lets the next render find this child again through
      // getOldChildTemplateComponent.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Built inline so the child's markup lands inside the open tr.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // edit is true only when printView is false and editMode is true. For example, printView=false
    // with editMode=true gives true, and printView=true gives false without reading editMode at
    // all. When printView is false, editMode must be present, because it is unboxed.
    childTemplateParameters1.put("edit", !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) && ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode")));
    childTemplateParameters1.put("comment", ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
    childTemplateParameters1.put("printView", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "CommentText";
      // Same reuse-or-create rule as for CommentUserInfo, keyed by "CommentText".
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new CommentText_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new CommentText_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("CommentText");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // The related-change row appears only outside print view. It is written after </tr> but still
    // inside tbody.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // change may be null here. The item's change also decides the comment-has-change class
      // above, and attachmentUpdated is passed through unchanged as a callback.
      childTemplateParameters2.put("change", ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).change());
      childTemplateParameters2.put("attachmentUpdated", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "CommentRelatedChange";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new CommentRelatedChange_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("CommentRelatedChange");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
    }
    // These two decreases match the increases for table and tbody; the one for tr was undone
    // before </tr>.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children as renderTemplate, with identical parameters and the same
   * printView condition, but calls buildComponentTree instead of rendering. It differs in two
   * ways: a child is registered with its parent only when a current component exists, and
   * standalone children get their parameters through the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("comment", ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "CommentUserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registering the child by template name is what lets a later renderTemplate pick it up as
      // an old child and reuse it.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // Same edit rule as in renderTemplate: editMode is read only when printView is false.
    childTemplateParameters1.put("edit", !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) && ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode")));
    childTemplateParameters1.put("comment", ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
    childTemplateParameters1.put("printView", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "CommentText";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new CommentText_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new CommentText_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // The CommentRelatedChange child exists in the tree only when it would also be rendered.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("change", ((CompositeCommentItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).change());
      childTemplateParameters2.put("attachmentUpdated", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "CommentRelatedChange";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new CommentRelatedChange_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }

}
