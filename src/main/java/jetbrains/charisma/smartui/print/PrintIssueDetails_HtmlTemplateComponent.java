/*
 * Renders a print view of one issue, taken from the "issue" template parameter, as HTML. It shows
 * the vote count when above zero and the permitted group when one is set, then builds a tags
 * panel, a link panel and the issue description as child components. When the "fsi" flag is true
 * and the issue has comments or history, it also builds the issue tabs. renderTemplate writes
 * markup and builds children, while doBuildComponentTree creates the same children without output;
 * both look up old children by name so existing instances are reused. getMergedHistory caches the
 * issue's merged history inside a transaction from the per-request executor.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTabs_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueDetails_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cached result of IssueImpl.getMergedHistory for the current issue; null until getMergedHistory
   * first runs.
   */
  private List<Entity> mergedHistory;
  /**
   * History size seen when mergedHistory was last computed, used to tell whether the history has
   * grown since.
   */
  private int prevHistorySize;

  /**
   * Child form: attached to a parent component under the given name, with no action controller of
   * its own.
   */
  public PrintIssueDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form under an action controller, with no parent component.
   */
  public PrintIssueDetails_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueDetails_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the default template name "PrintIssueDetails" and neither controller nor
   * parent.
   */
  public PrintIssueDetails_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueDetails", templateParameters);
  }

  public PrintIssueDetails_HtmlTemplateComponent() {
    super(null, null, "PrintIssueDetails");
  }

  @Override
  protected void createExecutor() {
    // getMergedHistory takes its thread session, prolog, start, handleException and epilog from
    // this executor.
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Both rendering methods cast "fsi" to Boolean and unbox it in the issue-tabs condition, so a
    // missing entry is replaced with false here rather than left null.
    if (this.getTemplateParameters().get("fsi") == null) {
      this.getTemplateParameters().put("fsi", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The votes block appears only for a count above zero; for example 3 votes produce "Votes:
    // <b>3</b>", while 0 writes nothing.
    if (((Integer)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)).intValue() > 0) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-votes\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Votes: ");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<b>");
      // The count is read a second time and passed through HtmlStringUtil.html before being
      // appended.
      builderContext.append(HtmlStringUtil.html((Integer)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)));
      builderContext.append("</b>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // The visibility line is written only when the issue's permittedGroup link points to an
    // entity.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-visibility\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Issue is visible to: <b>");
      // "All Users" is the default argument passed for the group's name property; the name is
      // HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("</b>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // Parameters for the tags panel: the same issue, with "plain" set to true.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("plain", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // call another template
    if (currentTemplateComponent != null) {
      String childTemplateName = "tp";
      // The tags panel is looked up among the old children under the fixed name "tp" so a previous
      // instance is reused with fresh parameters instead of rebuilt.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so a bare panel is created and
      // given its parameters afterwards.
      childTemplateComponent = new TagsPanel_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The reference name is set on every path, including the reused one.
    childTemplateComponent.setRefName("tp");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration with the current component happens under the child's template name, which
      // doBuildComponentTree also uses when attaching its children.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its output into the same builder context, so its markup lands between the
    // visibility block and the closing tag below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // This closes the outer div opened at the start, so the link panel, description and tabs are
    // written after it rather than inside it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // "FSI" here is the link panel's own parameter, fixed to false with "lightVersion" true; it is
    // separate from this component's lowercase "fsi" flag.
    childTemplateParameters1.put("FSI", false);
    childTemplateParameters1.put("lightVersion", true);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    // call another template
    if (currentTemplateComponent2 != null) {
      String childTemplateName1 = "lp";
      // The link panel is reused or created under the fixed name "lp", in the same way as the tags
      // panel.
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new LinkPanel_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("lp");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    // call another template
    if (currentTemplateComponent4 != null) {
      // Unlike the fixed "tp" and "lp", the description's child name is built by
      // ParameterUtil.getParameterString from "IssueDescription" and the issue itself, while its
      // reference name stays the fixed "IssueDescription".
      String childTemplateName2 = ParameterUtil.getParameterString("IssueDescription", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName2, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new IssueDescription_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("IssueDescription");
    // The issue is also handed to the description as its call parameter, in addition to the
    // "issue" template parameter.
    childTemplateComponent2.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);

    // issue tabs only in full-screen mode and when there are comments or history
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi") && (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) || !(QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))))

    {
      // then branch
      builderContext.appendIndent();
      // Reached only when "fsi" is true and the issue either has comments or a non-empty history;
      // when "fsi" is false the short-circuit skips both queries. "printView" true is passed to
      // the tabs.
      Map<String, Object> childTemplateParameters3 = new StringHashMap();
      childTemplateParameters3.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters3.put("printView", true);
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      // call another template
      if (currentTemplateComponent6 != null) {
        String childTemplateName3 = "IssueTabs";
        // The tabs child is reused or created under the fixed name "IssueTabs" before being built.
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName3, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new IssueTabs_HtmlTemplateComponent();
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("IssueTabs");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      // The newline ends the line opened by the indent written before the tabs parameters were
      // prepared.
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same child components as renderTemplate, in the same order and with the same names
   * and parameters, but writes no markup; matching names let both methods find the same instances
   * through getOldChildTemplateComponent.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("plain", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // call another template
    if (currentTemplateComponent != null) {
      String childTemplateName = "tp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Same reuse rule as in renderTemplate with the test inverted: an existing "tp" child gets
      // the new parameters, otherwise a new one is created under the current component.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the parameters go straight to the constructor, and neither a
      // reference name nor registration with a parent is applied.
      childTemplateComponent = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    // buildComponentTree recurses into the child's own tree instead of rendering it.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // Parameters match those given to the link panel in renderTemplate, so a reused child sees the
    // same values.
    childTemplateParameters1.put("FSI", false);
    childTemplateParameters1.put("lightVersion", true);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    // call another template
    if (currentTemplateComponent1 != null) {
      String childTemplateName1 = "lp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    // call another template
    if (currentTemplateComponent2 != null) {
      // The description's child name is computed from the issue just as in renderTemplate so both
      // methods address the same child.
      String childTemplateName2 = ParameterUtil.getParameterString("IssueDescription", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new IssueDescription_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

    // issue tabs only in full-screen mode and when there are comments or history
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi") && (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) || !(QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))))

    {
      // then branch
      Map<String, Object> childTemplateParameters3 = new StringHashMap();
      // This branch uses the same "fsi" and comments-or-history test as renderTemplate, so the
      // tabs child exists in the tree exactly when it would be rendered.
      childTemplateParameters3.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters3.put("printView", true);
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      // call another template
      if (currentTemplateComponent3 != null) {
        String childTemplateName3 = "IssueTabs";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName3, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new IssueTabs_HtmlTemplateComponent(childTemplateParameters3);
      }
      // The tabs subtree is built only inside this branch; otherwise no IssueTabs child is added
      // in this pass.
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    }
  }

  /**
   * Returns the issue's merged history, running inside a transaction: it joins the thread's
   * session when that session belongs to this component's executor, and otherwise opens and owns
   * one.
   */
  private List<Entity> getMergedHistory() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean __new_session__;
    // Only a thread session equal to the executor's own session is joined; a null session or a
    // different one leads to prolog opening a new one.
    if (txSession != null && (txSession == txExecutor.getSession())) {
      __new_session__ = false;
    } else {
      txSession = txExecutor.prolog();
      __new_session__ = true;
    }
    try {
      if (__new_session__) {
        // start runs only for a session opened here; a joined session is left as its owner set it
        // up.
        txExecutor.start();
      }

      // The raw history is copied into a list so its size can be taken and the same entries passed
      // to the merge.
      final List<Entity> historyList = ListSequence.fromList(EntityOperations.getHistory(((Entity)getTemplateParameters().get("issue")))).toListSequence();
      final int historySize = QueryOperations.getSize(historyList);
      // recompute only when the history has grown since the last call
      if (this.mergedHistory == null || historySize > prevHistorySize) {
        // Example: a first call with 5 history entries computes and stores the merge with
        // prevHistorySize 5; another call at 5 returns the cache; a call at 7 recomputes. A
        // history that shrinks keeps the cached merge.
        this.mergedHistory = IssueImpl.getMergedHistory(((Entity)getTemplateParameters().get("issue")), historyList);
        prevHistorySize = historySize;
        return this.mergedHistory;
      }
      return this.mergedHistory;
    } catch (Throwable throwable) {
      // For a session opened here, the executor handles the failure and DoNothingException only
      // stops execution; in a joined session the error passes to the caller, with runtime
      // exceptions rethrown as they are and others wrapped.
      if (__new_session__) {
        txExecutor.handleException(throwable);
        // just to terminate execution
        throw new DoNothingException();
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException)throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      // epilog runs in finally so a session opened here is closed on both the normal and the
      // failing path; a joined session is left open.
      if (__new_session__) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
