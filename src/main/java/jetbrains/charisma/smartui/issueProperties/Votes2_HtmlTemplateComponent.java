/*
 * Shows an issue's vote count and lets the current user toggle their vote on it. Before each
 * render a handler sets two flags, canVote and canUnvote. The reporter and guest users get neither
 * flag. Any other user gets whichever one matches whether they have already voted. renderTemplate
 * turns the flags into the title text and the CSS classes. A click on the "vote" widget toggles
 * the vote, commits, queues a refresh of this component and calls the optional "voteChanged"
 * callback. If toggling fails, an error message is shown instead. Because the flags are instance
 * fields, rendering relies on the before-render handler having already run for the current issue
 * and user.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * After the before-render handler runs, canVote and canUnvote are never both true, and both are
 * false for the reporter or a guest.
 */
public class Votes2_HtmlTemplateComponent extends TemplateComponent {private boolean canUnvote;
  private boolean canVote;
  public Votes2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters

    );
  }
  public Votes2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Votes2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters

    );
  }
  public Votes2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters

    );
  }
  /**
   * The constructors that take no template name use "Votes2".
   */
  public Votes2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Votes2", templateParameters

    );
  }
  public Votes2_HtmlTemplateComponent() {
    super(null, null, "Votes2");
  }
  @Override
  protected void initEventHandlers() {
    // This recomputes the flags before every render, so they follow the current user and the
    // current vote state.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        final Entity i = (Entity)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("issue");
        final Entity currentUser = CurrentUserResidence.getResident();
        // The reporter test comes first, and the guest test only runs when the current user is not
        // the reporter.
        if (EntityOperations.equals(AssociationSemantics.getToOne(i, "reporter"), currentUser) || ((UserImpl)DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
          Votes2_HtmlTemplateComponent.this.canUnvote = false;
          Votes2_HtmlTemplateComponent.this.canVote = false;
        } else {
          // For example, a user who has voted gets canUnvote true and canVote false, so the widget
          // offers to take the vote back.
          boolean hasVote = ((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).hasVote(currentUser, i);
          Votes2_HtmlTemplateComponent.this.canUnvote = hasVote;
          Votes2_HtmlTemplateComponent.this.canVote = !(hasVote);
        }
      }
    };
    // The handler is bound to the click event of the "vote" widget, and that widget's ref path is
    // written into the outer div's cn attribute.
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getWidget("vote").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // toggleVote returns null on success or an error message otherwise. Only null leads to the
        // commit, the refresh and the callback.
        String error = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).toggleVote(((Entity)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        if (error == null) {
          // The toggle is committed in the current session before the refresh and the callback are
          // queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(Votes2_HtmlTemplateComponent.this, HtmlTemplate.refresh(Votes2_HtmlTemplateComponent.this));
          // "voteChanged" is optional, so it is only invoked when present.
          if (((_FunctionTypes._void_P0_E0)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("voteChanged")) != null) {
            ((_FunctionTypes._void_P0_E0)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("voteChanged")).invoke();
          }
        } else {
          // On failure nothing is committed and no refresh is queued; only the error message is
          // sent back.
          Widget.addCommandResponseSafe(Votes2_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(Votes2_HtmlTemplateComponent.this, error));
        }
      }
    }));
  }
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Defaulting "isAttribute" to false keeps the Boolean unboxing in renderTemplate from throwing
   * when the caller did not pass it.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("isAttribute") == null) {
      getTemplateParameters().put("isAttribute", false);
    }

  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // <div cn="@vote" p0="@issue" {@define: @id} id="@id" title="@title" class="poll @voted @disabled">
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("vote"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns at once and none of the markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("vote"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the issue converted to a string by the typeConvertManager bean and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("vote"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // For example, canVote true with 3 votes gives "Vote for the issue. Total votes: 3", and
    // neither flag with 3 votes gives "Total votes: 3".
    builderContext.append(HtmlStringUtil.html(((canVote ? "Vote for the issue. " : (canUnvote ? "Take your vote back. " : "")) + "Total votes: " + (Integer)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The class value is built from fixed pieces. With canUnvote true and isAttribute false it
    // reads " poll positive ", and with neither flag it reads " poll  disabled".
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
      builderContext.append("attr-wrapper");
    }
    builderContext.append(" poll ");
    if (canUnvote) {
      builderContext.append("positive");
    }
    builderContext.append(" ");
    if (!(canVote) && !(canUnvote)) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // <div class="votes">
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"votes\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // {@expr: PrimitiveAssociationSemantics.get(@issue, "votes") : Integer} 
    builderContext.appendIndent();
    // The inner div shows the same vote count that the title reports.
    builderContext.append(HtmlStringUtil.html((Integer)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    // </div>
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // <div cn="@poll" id="@id" class="poller @voted">
    builderContext.appendIndent();
    // The inner poller div has its own id derived from the "poll" input name, and it gets the
    // "voted" class under the same condition as "positive".
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("poll"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("poll"))));
    builderContext.append("\"");
    builderContext.append(" class=\"poller ");
    if (canUnvote) {
      builderContext.append("voted");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The poller div's body is only an indented blank line.
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    // </div>
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // This closing decrease matches the increase after the outer div, so the indent level returns
    // to where the outer div started.
    builderContext.decreaseIndent();
    // </div>
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }
}
