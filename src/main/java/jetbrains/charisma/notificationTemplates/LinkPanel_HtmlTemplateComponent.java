/*
 * Builds the HTML block that lists an issue's relationships: its meta issue, its subtasks, and its
 * non-draft links grouped by link type and direction. Each entry becomes a child
 * Links_HtmlTemplateComponent that receives a "text" label and a "to" iterable of issues.
 * renderTemplate writes the markup, while doBuildComponentTree builds the same child tree without
 * writing anything. Both read the "issue" parameter of the context's current component and test
 * the same conditions, so a change to one must be mirrored in the other. getIssues and toName run
 * their queries inside the session of the component's executor and open that session themselves
 * only when the thread does not already hold it.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for one issue's link panel; the issue must be supplied as an Entity under the
 * "issue" template parameter, because every query here casts that value and dereferences it.
 */
public class LinkPanel_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-of-parent form: no controller is passed and the caller chooses the reference name.
   */
  public LinkPanel_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String refName, final Map<String, Object> mapParameters) {
    super(null, parentTemplateComponent, refName, mapParameters);
  }

  public LinkPanel_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String refName) {
    super(null, parentTemplateComponent, refName);
  }

  /**
   * Top-level form driven by an action controller, with no parent component.
   */
  public LinkPanel_HtmlTemplateComponent(final TemplateActionController controller, final String refName, final Map<String, Object> mapParameters) {
    super(controller, null, refName, mapParameters);
  }

  public LinkPanel_HtmlTemplateComponent(final TemplateActionController controller, final TemplateComponent parentTemplateComponent, final String refName, final Map<String, Object> mapParameters) {
    super(controller, parentTemplateComponent, refName, mapParameters);
  }

  /**
   * Standalone forms use "LinkPanel" as the reference name and have neither a controller nor a
   * parent.
   */
  public LinkPanel_HtmlTemplateComponent(final Map<String, Object> mapParameters) {
    super(null, null, "LinkPanel", mapParameters);
  }

  public LinkPanel_HtmlTemplateComponent() {
    super(null, null, "LinkPanel");
  }

  /**
   * The executor created here is the one getIssues and toName read through this.executor to find
   * or open a session, so it must exist before either of them is called.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * The outer test passes when there is a meta issue, at least one subtask, or at least one
   * non-draft link; otherwise nothing is written at all, so an issue with no relations gets no
   * empty list element.
   */
  protected void renderTemplate(final Map<String, Object> rootNodeMap, TBuilderContext context) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "metaIssue"), null)) || !(QueryOperations.isEmpty(new StaticTypedIterableDecorator(("Issue"), AssociationSemantics.getToMany(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "subtasks")))) || !(QueryOperations.isEmpty(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "Issue")).getNonDraftLinks(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))))))) {
      context.appendIndent();
      // The list opens before any entry is tested, and the three inner blocks below may each add
      // zero or more entries.
      context.append("<ul");
      context.append(" style=\"");
      context.append("margin:1em 0 0 0 !important;padding:0!important");
      context.append("\"");
      context.append(">");
      context.appendNewLine();
      // Indentation changes only whitespace in the output; it is undone by the decreaseIndent call
      // before the closing tag.
      context.increaseIndent();
      // Meta issue entry, written first. It repeats the to-one lookup rather than reusing the
      // outer result.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "metaIssue"), null))) {
        context.appendIndent();
        // A fresh parameter map for each child means that children reusing the shared "Links"
        // reference name never see each other's text or targets.
        Map<String, Object> mapParameters = new StringHashMap();
        mapParameters.put("text", "Meta Issue:");
        // The single meta issue is wrapped with singleton so that "to" is an iterable here, just
        // as it is for the subtasks and link entries.
        mapParameters.put("to", QueryOperations.singleton(AssociationSemantics.getToOne(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "metaIssue")));
        TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if (currentTemplateComponent != null) {
          String refName = "Links";
          // A child left from an earlier pass under "Links" is reused and only receives new
          // parameters; otherwise a new child is attached to the current component.
          templateComponent = context.getOldChildTemplateComponent(refName);
          if (templateComponent == null) {
            templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
          } else {
            templateComponent.setTemplateParameters(mapParameters);
          }
        } else {
          // With no current component the child is built standalone, and its parameters are set
          // after construction instead of through the constructor.
          templateComponent = new Links_HtmlTemplateComponent();
          templateComponent.setTemplateParameters(mapParameters);
        }
        templateComponent.setRefName("Links");
        TemplateComponent parentTemplateComponent = context.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          // The child is registered under its template name, not its reference name, and only when
          // a parent component exists.
          parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
        // The child renders into the same context, so its output appears inline at the current
        // indent before the newline below.
        TemplateComponent.buildTemplateComponent(templateComponent, context);
        context.appendNewLine();
      }
      // Subtasks entry, written after the meta issue. The to-many association is wrapped in a
      // typed "Issue" iterable both for the emptiness test and for the "to" value.
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator(("Issue"), AssociationSemantics.getToMany(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "subtasks"))))) {
        context.appendIndent();
        Map<String, Object> mapParameters = new StringHashMap();
        mapParameters.put("text", "Subtasks:");
        mapParameters.put("to", new StaticTypedIterableDecorator(("Issue"), AssociationSemantics.getToMany(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "subtasks")));
        TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if (currentTemplateComponent != null) {
          String refName = "Links";
          templateComponent = context.getOldChildTemplateComponent(refName);
          if (templateComponent == null) {
            templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
          } else {
            templateComponent.setTemplateParameters(mapParameters);
          }
        } else {
          templateComponent = new Links_HtmlTemplateComponent();
          templateComponent.setTemplateParameters(mapParameters);
        }
        templateComponent.setRefName("Links");
        TemplateComponent parentTemplateComponent = context.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
        TemplateComponent.buildTemplateComponent(templateComponent, context);
        context.appendNewLine();
      }
      // Iterates every IssueLinkType in the store, and each type can add up to two entries,
      // outward first and then inward. For example, if issue A has links A to B and C to A, both
      // of type T, then T yields one outward entry listing B and one inward entry listing C.
      for (Entity outwardType : QueryOperations.queryGetAll(("IssueLinkType"))) {
        // getIssues runs once for this emptiness test and again for the "to" value, so the query
        // executes twice for each entry shown.
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, true)))) {
          context.appendIndent();
          Map<String, Object> mapParameters = new StringHashMap();
          // toName capitalises the type's outward name and appends a colon, and the result is
          // HTML-escaped before it is used as the label, because unlike the fixed labels above it
          // comes from stored data.
          mapParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).toName(outwardType, true)));
          mapParameters.put("to", ((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, true));
          TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            String refName = "Links";
            templateComponent = context.getOldChildTemplateComponent(refName);
            if (templateComponent == null) {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
            } else {
              templateComponent.setTemplateParameters(mapParameters);
            }
          } else {
            templateComponent = new Links_HtmlTemplateComponent();
            templateComponent.setTemplateParameters(mapParameters);
          }
          templateComponent.setRefName("Links");
          TemplateComponent parentTemplateComponent = context.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          }
          TemplateComponent.buildTemplateComponent(templateComponent, context);
          context.appendNewLine();
        }
        // Inward entry for the same link type: issues that link to this one. It uses the type's
        // inward name and the sources of those links.
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, false)))) {
          context.appendIndent();
          Map<String, Object> mapParameters = new StringHashMap();
          mapParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).toName(outwardType, false)));
          mapParameters.put("to", ((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, false));
          TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            String refName = "Links";
            templateComponent = context.getOldChildTemplateComponent(refName);
            if (templateComponent == null) {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
            } else {
              templateComponent.setTemplateParameters(mapParameters);
            }
          } else {
            templateComponent = new Links_HtmlTemplateComponent();
            templateComponent.setTemplateParameters(mapParameters);
          }
          templateComponent.setRefName("Links");
          TemplateComponent parentTemplateComponent = context.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          }
          TemplateComponent.buildTemplateComponent(templateComponent, context);
          context.appendNewLine();
        }
      }
      // The closing tag is written at the indent level that was in force before the entries.
      context.decreaseIndent();
      context.appendIndent();
      context.append("</ul>");
      context.appendNewLine();
    }
  }

  /**
   * Mirrors renderTemplate's conditions, labels and "to" values but writes no output, only
   * creating or reusing the "Links" children and recursing into them with buildComponentTree. Here
   * a reused child is checked first, and a child is always added to the current component when one
   * exists.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootNodeMap, TBuilderContext context) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "metaIssue"), null)) || !(QueryOperations.isEmpty(new StaticTypedIterableDecorator(("Issue"), AssociationSemantics.getToMany(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "subtasks")))) || !(QueryOperations.isEmpty(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "Issue")).getNonDraftLinks(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))))))) {
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "metaIssue"), null))) {
        Map<String, Object> mapParameters = new StringHashMap();
        mapParameters.put("text", "Meta Issue:");
        mapParameters.put("to", QueryOperations.singleton(AssociationSemantics.getToOne(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "metaIssue")));
        TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if (currentTemplateComponent != null) {
          String refName = "Links";
          templateComponent = context.getOldChildTemplateComponent(refName);
          if (templateComponent != null) {
            templateComponent.setTemplateParameters(mapParameters);
          } else {
            templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        } else {
          // When there is no current component, the parameters go through the constructor instead
          // of setTemplateParameters, and the child is not attached to any parent.
          templateComponent = new Links_HtmlTemplateComponent(mapParameters);
        }
        TemplateComponent.buildComponentTree(templateComponent, context);
      }
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator(("Issue"), AssociationSemantics.getToMany(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "subtasks"))))) {
        Map<String, Object> mapParameters = new StringHashMap();
        mapParameters.put("text", "Subtasks:");
        mapParameters.put("to", new StaticTypedIterableDecorator(("Issue"), AssociationSemantics.getToMany(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get(("issue"))), "subtasks")));
        TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if (currentTemplateComponent != null) {
          String refName = "Links";
          templateComponent = context.getOldChildTemplateComponent(refName);
          if (templateComponent != null) {
            templateComponent.setTemplateParameters(mapParameters);
          } else {
            templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        } else {
          templateComponent = new Links_HtmlTemplateComponent(mapParameters);
        }
        TemplateComponent.buildComponentTree(templateComponent, context);
      }
      // The same link-type pass as in renderTemplate; the entry order and the conditions must
      // match so that the children built here line up with those rendered later.
      for (Entity outwardType : QueryOperations.queryGetAll(("IssueLinkType"))) {
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, true)))) {
          Map<String, Object> mapParameters = new StringHashMap();
          mapParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).toName(outwardType, true)));
          mapParameters.put("to", ((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, true));
          TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            String refName = "Links";
            templateComponent = context.getOldChildTemplateComponent(refName);
            if (templateComponent != null) {
              templateComponent.setTemplateParameters(mapParameters);
            } else {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          } else {
            templateComponent = new Links_HtmlTemplateComponent(mapParameters);
          }
          TemplateComponent.buildComponentTree(templateComponent, context);
        }
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, false)))) {
          Map<String, Object> mapParameters = new StringHashMap();
          mapParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).toName(outwardType, false)));
          mapParameters.put("to", ((LinkPanel_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIssues(outwardType, false));
          TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            String refName = "Links";
            templateComponent = context.getOldChildTemplateComponent(refName);
            if (templateComponent != null) {
              templateComponent.setTemplateParameters(mapParameters);
            } else {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, refName, mapParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          } else {
            templateComponent = new Links_HtmlTemplateComponent(mapParameters);
          }
          TemplateComponent.buildComponentTree(templateComponent, context);
        }
      }
    }
  }

  /**
   * Returns the distinct issues linked to this component's issue by links of the given type,
   * either targets (outward) or sources (inward). It opens a session only when the thread has none
   * or holds one other than the executor's.
   */
  public Iterable<Entity> getIssues(final Entity linkType, final boolean outward) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean needSession = session == null || !(session == executor.getSession());
    if (needSession) {
      // prolog supplies the session that epilog later closes in the finally block; start is called
      // only for a session opened here.
      session = executor.prolog();
    }
    try {
      if (needSession) {
        executor.start();
      }
      // The issue comes from this component's own parameters, not from the context, so the method
      // works on whichever instance it is called on.
      Entity issue = ((Entity)getTemplateParameters().get(("issue")));
      if (outward) {
        // Outward: among the issue's non-draft links, those whose source is this issue and whose
        // type matches; their distinct targets are returned.
        Iterable<Entity> links = QueryOperations.query(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getNonDraftLinks(issue), "IssueLink", new And(new LinkEqual("source", issue), new LinkEqual("linkType", linkType)));
        return QueryOperations.selectDistinct(links, "target");
      } else {
        // Inward: among the same non-draft links, those of the matching type whose source is not
        // this issue; their distinct sources are returned.
        Iterable<Entity> links = QueryOperations.query(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getNonDraftLinks(issue), "IssueLink", new And(new UnaryNot((new LinkEqual(("source"), issue))), new LinkEqual(("linkType"), linkType)));
        return QueryOperations.selectDistinct(links, "source");
      }
    } catch (Throwable exception) {
      // When this call opened the session, the executor handles the failure and DoNothingException
      // is thrown; otherwise runtime exceptions pass through unchanged and checked ones are
      // wrapped.
      if (needSession) {
        executor.handleException(exception);
        throw new DoNothingException();
      }
      if (exception instanceof RuntimeException) {
        throw (RuntimeException)exception;
      }
      throw new RuntimeException(exception);
    } finally {
      // Runs whether the method returns normally or throws, and closes only a session that this
      // call opened.
      if (needSession) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Builds the label for one direction of a link type by choosing its outward or inward name,
   * upper-casing the first character and adding a colon. For example, "relates to" becomes
   * "Relates to:" and an empty name gives ":". It uses the same session handling as getIssues.
   */
  public String toName(final Entity value, final boolean outward) {
    final StringBuilder builder = new StringBuilder();
    final String name;
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean needSession = session == null || !(session == executor.getSession());
    if (needSession) {
      session = executor.prolog();
    }
    try {
      if (needSession) {
        executor.start();
      }
      // Both names are read through the persistent IssueLinkType class instance for the given
      // entity.
      name = (outward ? ((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(value, "IssueLinkType")).getOutwardName(value) : ((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(value, "IssueLinkType")).getInwardName(value));
      // StringUtils.substring clamps the indexes, so a one-character name such as "x" becomes "X:"
      // without an out-of-range error.
      builder.append(StringUtils.substring(name, 0, 1).toUpperCase())
              .append(StringUtils.substring(name, 1))
              .append(':');
      // Returning from inside try still runs the finally block, so a session opened here is closed
      // before the label reaches the caller.
      return builder.toString();
    } catch (Throwable exception) {
      // Failures follow the same path as in getIssues: the executor handles them when this call
      // owns the session, and otherwise they are rethrown as runtime exceptions.
      if (needSession) {
        executor.handleException(exception);
        throw new DoNothingException();
      }
      if (exception instanceof RuntimeException) {
        throw (RuntimeException)exception;
      }
      throw new RuntimeException(exception);
    } finally {
      if (needSession) {
        executor.epilog(session);
      }
    }
  }
}
