/*
 * Renders the comment list of the mobile issue view: a div holding a ul, each with its own
 * codename ("cn") and id, and two list items per comment. The first item is filled by a
 * MobileCommentInfo child, which renders the header, and the second by a MobileComment child,
 * which renders the text. The inputs are the "issueComments" iterable of comment entities, the
 * "issue" entity and the "all" flag, which onEnter defaults to false before it is passed on to
 * each MobileComment child. renderTemplate and doBuildComponentTree walk the same comments and
 * create or reuse children under the same two names, so the component tree matches the markup.
 * When the list is empty, only a guest user sees an "Issue has no comments" item; any other user
 * gets an empty ul.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileCommentsContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor forwards to TemplateComponent, with null for any missing controller or
   * parent. The forms without a name use "MobileCommentsContent".
   */
  public MobileCommentsContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileCommentsContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MobileCommentsContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MobileCommentsContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileCommentsContent_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "MobileCommentsContent", templateParameters);
  }
  public MobileCommentsContent_HtmlTemplateComponent() {
    super(null, null, "MobileCommentsContent");
  }

  @Override
  protected void onEnter() {
    // "all" is defaulted here because renderTemplate and doBuildComponentTree copy it into every
    // MobileComment child. The child also defaults it in its own onEnter.
    if((getTemplateParameters().get("all")) == null) {
      getTemplateParameters().put("all", false);
    }

  }

  @Override
  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext) {

    // setting unique id for component refresher 
    String myId = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueComments"));
    setRefreshElementId(myId);
    if (tryRenderHidden(rootMap, builderContext, myId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // appending container codename
    builderContext.append(" cn=\"");
    // The container codename is the ref path "issueComments". The id attribute below goes through
    // checkId with the same "id" parameter and the same fallback name that was used for the
    // refresh id.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueComments"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueComments"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<ul");
    // appending container codename
    builderContext.append(" cn=\"");
    // The inner ul gets its own codename and id, both derived from "commentList", the same way the
    // outer div's are derived from "issueComments".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-ul m-indent\"");
    builderContext.append(" data-role=\"none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The "issueComments" parameter is cast to an iterable of entities both for the emptiness
    // check and for the loop. An empty iterable skips the loop and goes to the guest branch.
    if (!QueryOperations.isEmpty(((Iterable<Entity>) (Iterable) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))))) {
      // generation for
      for (Entity comment : ((Iterable<Entity>) (Iterable) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))) ) {
        // write html
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"m-li m-bckgr\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        // Each comment gets a fresh parameter map holding only that comment. Reused children
        // therefore never keep the previous comment.
        final Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("comment", (comment));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        final TemplateComponent childTemplateComponent;
        if(currentTemplateComponent != null) {
          final String childTemplateName = "MobileCommentInfo";
          // A child from the previous component tree registered under "MobileCommentInfo" is
          // reused with the new parameters; otherwise a new child is created under the current
          // component. With no current component, a parentless instance is built with the
          // no-argument constructor and then given the parameters.
          TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(oldChildTemplateComponent == null) {
            childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent = oldChildTemplateComponent;
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The child is given its ref name and registered with the current component under its
        // template name. buildTemplateComponent then writes the child's markup at this spot,
        // inside the open li.
        childTemplateComponent.setRefName("MobileCommentInfo");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if(currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"m-li\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        final Map<String,Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("comment", (comment));
        // The text child receives the comment plus this component's "issue" and "all". With "all"
        // false, which is the default, every long comment in the list is shortened by
        // MobileComment.
        childTemplateParameters1.put("issue", (Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters1.put("all", (Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        final TemplateComponent childTemplateComponent1;
        if(currentTemplateComponent1 != null) {
          final String childTemplateName1 = "MobileComment";
          // The "MobileComment" child is looked up, reused or created exactly as the
          // "MobileCommentInfo" child above, just with its own name and its three-entry parameter
          // map.
          TemplateComponent oldChildTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
          if(oldChildTemplateComponent1 == null) {
            childTemplateComponent1 = new MobileComment_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
          } else {
            childTemplateComponent1 = oldChildTemplateComponent1;
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new MobileComment_HtmlTemplateComponent();
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("MobileComment");
        currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if(currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        //end of for template generation
      }
    } else {
      // The guest check uses the current resident user. For a signed-in user an empty list renders
      // as an empty ul with no placeholder item.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        builderContext.appendIndent();

        builderContext.append("<li");
        builderContext.append(" class=\"m-li m-bckgr\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("Issue has no comments");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    // The two decreaseIndent calls undo the increases made after the ul and div opening tags, in
    // reverse order, so the closing tags line up with their openers.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }


  /**
   * Builds the same children as renderTemplate, with the same names, parameters and per-comment
   * order, but writes no markup. This keeps the tree in step with what renderTemplate produces.
   */
  @Override
  protected void doBuildComponentTree(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    if (!QueryOperations.isEmpty(((Iterable<Entity>) (Iterable) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))))) {
      for (Entity comment : ((Iterable<Entity>) (Iterable) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))) ) {
        // child stuff
        final Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("comment", (comment));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        final TemplateComponent childTemplateComponent;
        if(currentTemplateComponent != null) {
          final String childTemplateName = "MobileCommentInfo";
          TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Here an earlier child is reused after its parameters are replaced; if there is none, a
          // new one is created with the current component as parent.
          if (oldChildTemplateComponent != null) {
            oldChildTemplateComponent.setTemplateParameters(childTemplateParameters);
            childTemplateComponent = oldChildTemplateComponent;
          } else {
            childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Whether the child is reused or new, it is always registered with the current component
          // under its template name before its own subtree is built.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the parameters go in through the map constructor, so the
          // child uses the default template name "MobileCommentInfo".
          childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recursion into the child builds that child's own subtree before the next child is
        // handled.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        // child stuff
        final Map<String,Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("comment", (comment));
        childTemplateParameters1.put("issue", (Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // "all" is copied from this component's parameters, matching what renderTemplate passes,
        // so both passes give MobileComment the same truncation setting.
        childTemplateParameters1.put("all", (Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        final TemplateComponent childTemplateComponent1;
        if(currentTemplateComponent1 != null) {
          final String childTemplateName1 = "MobileComment";
          TemplateComponent oldChildTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
          if (oldChildTemplateComponent1 != null) {
            oldChildTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            childTemplateComponent1 = oldChildTemplateComponent1;
          } else {
            childTemplateComponent1 = new MobileComment_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
          }
          // The text child is registered the same way, after the header child for the same
          // comment.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new MobileComment_HtmlTemplateComponent(childTemplateParameters1);
        }
        // The text child's subtree is built last, so the header and text children for each comment
        // are built in pairs, in the order the comments are iterated.
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }
  }


}
