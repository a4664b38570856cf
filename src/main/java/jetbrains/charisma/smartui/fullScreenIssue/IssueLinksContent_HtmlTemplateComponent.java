/*
 * Renders one row per entity in the "linksToShow" template parameter, each made of two label divs
 * and a nested IssueItem child component for that entity. The first label is the id of the "issue"
 * parameter and the second is the comma-joined link type names between the row's entity and that
 * issue, produced by getLinkTypes. renderTemplate writes the markup and builds the children, while
 * doBuildComponentTree builds the same children without any markup, so the child parameters in the
 * two loops must stay in step. Each child is keyed by a name derived from "i" and the entity, and
 * is reused from the old children when found there, with fresh parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinksContent_HtmlTemplateComponent extends TemplateComponent {

  public IssueLinksContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinksContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinksContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither a parent nor a controller, the template name is fixed to "IssueLinksContent".
   */
  public IssueLinksContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinksContent", templateParameters);
  }

  public IssueLinksContent_HtmlTemplateComponent() {
    super(null, null, "IssueLinksContent");
  }

  @Override
  protected void createExecutor() {
    // getLinkTypes takes its thread session, prolog, start, epilog and exception handling from
    // this executor.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> __context__, TBuilderContext __tbuilderContext__) {
    // When "linksToShow" is empty, nothing at all is written and no child components are built.
    if (!(QueryOperations.isEmpty((Iterable) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("linksToShow")))) {
      {
        // The parameter is turned into a list sequence before the loop walks it.
        Iterable linksToShow = Sequence.fromIterable((Iterable) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("linksToShow")).toListSequence();
        Iterator issIterator = linksToShow.iterator();
        for (; issIterator.hasNext(); ) {
          Entity iss = (Entity) issIterator.next();
          {
            {
              __tbuilderContext__.appendIndent();
              __tbuilderContext__.append("<div");
              __tbuilderContext__.append(" class=\"label\"");
              __tbuilderContext__.append(">");
              __tbuilderContext__.appendNewLine();
              __tbuilderContext__.increaseIndent();
              __tbuilderContext__.appendIndent();
              // This id comes from the "issue" parameter, not from iss, so it is the same on every
              // row; getId is reached through the persistent class instance registered as "Issue",
              // and the text goes through HtmlStringUtil.html before it is appended.
              __tbuilderContext__.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
              __tbuilderContext__.appendNewLine();
              __tbuilderContext__.decreaseIndent();
              __tbuilderContext__.appendIndent();
              __tbuilderContext__.append("</div>");
              __tbuilderContext__.appendNewLine();
              __tbuilderContext__.appendIndent();
              __tbuilderContext__.append("<div");
              __tbuilderContext__.append(" class=\"label\"");
              __tbuilderContext__.append(">");
              __tbuilderContext__.appendNewLine();
              __tbuilderContext__.increaseIndent();
              __tbuilderContext__.appendIndent();
              __tbuilderContext__.append("<span>");
              // Calls getLinkTypes on the current template component cast to this class, so the
              // link names are computed for this row's entity against the "issue" parameter.
              __tbuilderContext__.append(HtmlStringUtil.html(((IssueLinksContent_HtmlTemplateComponent) __tbuilderContext__.getCurrentTemplateComponent()).getLinkTypes(iss)));
              __tbuilderContext__.append("</span>");
              __tbuilderContext__.appendNewLine();
              __tbuilderContext__.decreaseIndent();
              __tbuilderContext__.appendIndent();
              __tbuilderContext__.append("</div>");
              __tbuilderContext__.appendNewLine();
              // The child gets this row's entity as "issue", and searchRequest, issueRefreshed,
              // filterData and addFileAction are passed through unchanged; "edit" is always false
              // for these children.
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("issue", iss);
              childTemplateParameters.put("searchRequest", ((Entity) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
              childTemplateParameters.put("issueRefreshed", ((_FunctionTypes._void_P1_E0) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("issueRefreshed")));
              childTemplateParameters.put("filterData", ((FilterData) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
              childTemplateParameters.put("edit", false);
              childTemplateParameters.put("addFileAction", ((_FunctionTypes._void_P3_E0) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
              TemplateComponent currentTemplateComponent = __tbuilderContext__.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent = null;
              if (currentTemplateComponent != null) {
                // The child name is built from the prefix "i" and the entity, so each linked
                // entity gets its own child slot within this component.
                String childTemplateName = ParameterUtil.getParameterString("i", iss);
                {
                  // If a child under that name already exists in the context, it is kept and only
                  // its parameters are replaced; otherwise a new IssueItem component is created
                  // under this component.
                  childTemplateComponent = __tbuilderContext__.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new IssueItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                }
              } else {
                // Without a current component, the child is created with the default constructor,
                // and its parameters are set afterwards.
                childTemplateComponent = new IssueItem_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              // The ref name and call parameter are set in both branches, so the child is tagged
              // with "i" and its entity whether it was reused or new.
              childTemplateComponent.setRefName("i");
              childTemplateComponent.setCallParam(iss);
              {
                TemplateComponent parentTemplateComponent = __tbuilderContext__.getCurrentTemplateComponent();
                if (parentTemplateComponent != null) {
                  // The child is registered with the parent under its template name before it is
                  // built; with no parent this step is skipped.
                  parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
              }
              // The child's output is written into the same builder context, directly after the
              // two label divs of its row.
              buildTemplateComponent(childTemplateComponent, __tbuilderContext__);
            }
          }
        }
      }
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> __context__, TBuilderContext __tbuilderContext__) {
    // Mirrors the loop in renderTemplate without producing markup; any parameter added to a child
    // there must be added here as well.
    if (!(QueryOperations.isEmpty((Iterable) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("linksToShow")))) {
      {
        Iterable linksToShow = Sequence.fromIterable((Iterable) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("linksToShow")).toListSequence();
        Iterator issIterator = linksToShow.iterator();
        for (; issIterator.hasNext(); ) {
          Entity iss = (Entity) issIterator.next();
          {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("issue", iss);
            childTemplateParameters.put("searchRequest", ((Entity) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
            childTemplateParameters.put("issueRefreshed", ((_FunctionTypes._void_P1_E0) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("issueRefreshed")));
            childTemplateParameters.put("filterData", ((FilterData) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
            childTemplateParameters.put("edit", false);
            childTemplateParameters.put("addFileAction", ((_FunctionTypes._void_P3_E0) __tbuilderContext__.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
            TemplateComponent currentTemplateComponent = __tbuilderContext__.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("i", iss);
              {
                childTemplateComponent = __tbuilderContext__.getOldChildTemplateComponent(childTemplateName);
                // Same reuse rule as in renderTemplate: an existing child only gets new
                // parameters.
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new IssueItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
              }
              // Registration happens only in the branch where a current component exists.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // Unlike renderTemplate, this no-parent branch uses the parameter-map constructor
              // and sets no ref name or call parameter.
              childTemplateComponent = new IssueItem_HtmlTemplateComponent(childTemplateParameters);
            }
            buildComponentTree(childTemplateComponent, __tbuilderContext__);
          }
        }
      }
    }
  }

  /**
   * Builds the second label of a row by querying the links between thatIssue and the "issue"
   * parameter, collecting three groups of names and joining them in this order: inward names of
   * directed links toward the issue, outward names of directed links from it, then outward names
   * of undirected links in both directions. For example, if the first group yields [A], the second
   * yields nothing and the third yields [B], the result is "A, B".
   */
  private String getLinkTypes(Entity thatIssue) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    // reuse the executor's session if the thread is already inside it, otherwise open a new one
    boolean useExecutor;
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      // When useExecutor is true, this method owns the transaction it opened: it calls start, and
      // epilog in the finally block.
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Iterable<String> to = IssueLinkUtil.inwardNames(IssueLinkUtil.linkTypes(IssueLinkUtil.directed(IssueLinkUtil.to(thatIssue, (Entity) getTemplateParameters().get("issue")))));
      Iterable<String> from = IssueLinkUtil.outwardNames(IssueLinkUtil.linkTypes(IssueLinkUtil.directed(IssueLinkUtil.from(thatIssue, (Entity) getTemplateParameters().get("issue")))));
      // Undirected links are gathered from both the "from" and the "to" query and united into one
      // set of link types, which is then named with outwardNames only.
      Iterable<String> bi = IssueLinkUtil.outwardNames(QueryOperations.union(IssueLinkUtil.linkTypes(IssueLinkUtil.indirected(IssueLinkUtil.from(thatIssue, (Entity) getTemplateParameters().get("issue")))), IssueLinkUtil.linkTypes(IssueLinkUtil.indirected(IssueLinkUtil.to(thatIssue, (Entity) getTemplateParameters().get("issue"))))));
      return IterableUtils.join(Sequence.fromIterable(to).concat(Sequence.fromIterable(from)).concat(Sequence.fromIterable(bi)), ", ");
    } catch (Throwable ex) {
      // In a transaction opened here, the executor handles the failure, and a DoNothingException
      // is thrown in place of the original exception.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // In a reused session, runtime exceptions propagate unchanged and checked throwables are
      // wrapped in a RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        // epilog runs on success and on failure alike, but only for a session that prolog opened
        // in this call.
        transactionExecutor.epilog(session);
      }
    }
  }
}
