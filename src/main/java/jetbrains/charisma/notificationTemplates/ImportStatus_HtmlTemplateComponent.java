/*
 * Builds the HTML status message for a project import, choosing between a failure report and a
 * success message depending on whether a Throwable has been set. Callers fill the project key p,
 * the last progress text and the Throwable before rendering, either through the chained append$
 * methods or through the static get$/set$ accessors. On failure, renderTemplate writes a link with
 * the project name and key, the progress text and the exception message, then nests an
 * ExceptionDump template for the Throwable. doBuildComponentTree creates or reuses that same child
 * only in the failure case, so the component tree holds what the render pass draws. On success the
 * message links to the project's issue list and its administration page.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.errors.ExceptionDump_HtmlTemplateComponent;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ImportStatus_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Project key. It is passed to ProjectImpl.findProject to show the project's name, and it is
   * also the projectKey and shortName query parameter in the success links.
   */
  private String p;
  /**
   * Last progress message text, shown only in the failure branch.
   */
  private String progess;
  /**
   * Import failure. A null value selects the success message in renderTemplate and skips the child
   * template in doBuildComponentTree.
   */
  private Throwable t;

  public ImportStatus_HtmlTemplateComponent(TemplateComponent _parent, String templateName, Map<String, Object> templateParameters) {
    super(null, _parent, templateName, templateParameters);
  }

  public ImportStatus_HtmlTemplateComponent(TemplateComponent _parent, String templateName) {
    super(null, _parent, templateName);
  }

  public ImportStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ImportStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent _parent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, _parent, templateName, templateParameters);
  }

  /**
   * The standalone constructors name the template "ImportStatus" and have no controller or parent.
   */
  public ImportStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ImportStatus", templateParameters);
  }

  public ImportStatus_HtmlTemplateComponent() {
    super(null, null, "ImportStatus");
  }

  /**
   * Each chained setter returns this, so a caller can fill the fields in one expression, e.g. new
   * ImportStatus_HtmlTemplateComponent().append$P(key).append$T(error).
   */
  public ImportStatus_HtmlTemplateComponent append$P(String p) {
    this.p = p;
    return this;
  }

  public ImportStatus_HtmlTemplateComponent append$Progess(String progess) {
    this.progess = progess;
    return this;
  }

  public ImportStatus_HtmlTemplateComponent append$T(Throwable t) {
    this.t = t;
    return this;
  }

  /**
   * Writes one of two fragments depending on t. In both, the project name is looked up from p with
   * "<undefined>" given as the default, followed by p itself in parentheses. For a project named
   * Demo with key DEMO the text reads "Demo (DEMO)".
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (t != null) {
      builderContext.appendIndent();
      // Exception while importing project 
      builderContext.append("Exception while importing project ");
      builderContext.appendNewLine();
      // The failure link targets the JiraIntegration template URI rather than the project pages.
      // Its style attribute joins the shared A_STYLE constant with bold weight, and both the style
      // and the URL go through HtmlStringUtil.html.
      builderContext.appendIndent();
      // <a
      builderContext.append("<a");
      // style="
      builderContext.append(" style=\"");
      // <parameter {HtmlStringUtil.html(A_STYLE + "font-weight:bold")}/>
      builderContext.append(HtmlStringUtil.html(Const.A_STYLE + "font-weight:bold"));
      // "
      builderContext.append("\"");
      // href="
      builderContext.append(" href=\"");
      // <parameter {HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", ""))}/>
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
      // ">
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // <parameter {HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ProjectImpl.findProject(p), "name", String.class, "<undefined>"))}/>
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(ProjectImpl.findProject(p), "name", String.class, "<undefined>")));
      //  (
      builderContext.append(" (");
      // <parameter {HtmlStringUtil.html(p)}/>
      builderContext.append(HtmlStringUtil.html(p));
      // )
      builderContext.append(")");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // </a>
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // <br/>
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Last progress message: 
      builderContext.append("Last progress message: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // <parameter {HtmlStringUtil.html(progess)}/>
      builderContext.append(HtmlStringUtil.html(progess));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // <br/>
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Exception:
      builderContext.append("Exception:");
      builderContext.appendNewLine();
      // Only the exception's message is printed here. The full dump comes from the nested
      // ExceptionDump template that follows.
      builderContext.appendIndent();
      // <parameter {HtmlStringUtil.html(t.getMessage())}/>
      builderContext.append(HtmlStringUtil.html(t.getMessage()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // <br/>
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      // <template("ExceptionDump", new StringHashMap<String, Object>(
      //     "t" -> t
      //   ))/>
      {
        // A fresh parameter map is built on each render, handing the Throwable to the child under
        // the key "t".
        StringHashMap<Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("t", t);
        TemplateComponent childTemplateComponent = null;
        TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
        // When a current component exists, a child built earlier under the name ExceptionDump is
        // reused and only its parameters are replaced, so repeated renders don't pile up new
        // children. Without a current component, a detached child is made with the no-argument
        // constructor and given the parameters afterwards.
        if (_parent != null) {
          String templateName = "ExceptionDump";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(_parent, templateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The child is tagged with the ref name ExceptionDump. When a parent exists, it is added
        // to that parent under its template name before it renders.
        childTemplateComponent.setRefName("ExceptionDump");
        TemplateComponent _parent_1 = builderContext.getCurrentTemplateComponent();
        if (_parent_1 != null) {
          _parent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Renders the child into the same builder context, so its output lands directly after the
        // "Exception:" line and message.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    } else {
      // Success branch: the project name and key in bold, then links to the project's issue list
      // and its EditProject page.
      builderContext.appendIndent();
      // Import project 
      builderContext.append("Import project ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // <b
      builderContext.append("<b");
      // >
      builderContext.append(">");
      // <parameter {HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ProjectImpl.findProject(p), "name", String.class, "<undefined>"))}/>
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(ProjectImpl.findProject(p), "name", String.class, "<undefined>")));
      //  (
      builderContext.append(" (");
      // <parameter {HtmlStringUtil.html(p)}/>
      builderContext.append(HtmlStringUtil.html(p));
      // )</b>
      builderContext.append(")</b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      //  completed successfuly. 
      builderContext.append(" completed successfuly. ");
      builderContext.appendNewLine();
      // The Issues link carries p as the projectKey query parameter, converted through the
      // typeConvertManager bean fetched from ServiceLocator.
      builderContext.appendIndent();
      // <a
      builderContext.append("<a");
      // href="
      builderContext.append(" href=\"");
      // <parameter {HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", p, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))}/>
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", p, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      // ">
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // List of issues
      builderContext.append("List of issues");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // </a>
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // This link reuses p, this time as the shortName parameter of the EditProject template. Its
      // inline style sets it off from the previous link with a left border and spacing.
      builderContext.appendIndent();
      // <a
      builderContext.append("<a");
      // style="margin-left: 5px;padding-left: 5px;border-left: 1px solid #ccc"
      builderContext.append(" style=\"margin-left: 5px;padding-left: 5px;border-left: 1px solid #ccc\"");
      // href="
      builderContext.append(" href=\"");
      // <parameter {HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", p, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))}/>
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", p, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      // ">
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Project administration
      builderContext.append("Project administration");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // </a>
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Mirrors the failure branch of renderTemplate. Only when t is set does it create or reuse the
   * ExceptionDump child, attach it to the current component and build that child's subtree. A
   * success status adds no child.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (t != null) {
      // <template("ExceptionDump", new StringHashMap<String, Object>(
      //   "t" -> t
      // ))/>
      {
        StringHashMap<Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("t", t);
        TemplateComponent childTemplateComponent = null;
        TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
        if (_parent != null) {
          String templateName = "ExceptionDump";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
          // Reuse keeps the child from an earlier pass and only swaps in the new parameter map.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(_parent, templateName, childTemplateParameters);
          }
          _parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the child gets its parameters through the constructor and
          // is not attached to any parent.
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * These static accessors tolerate a null component: a getter then returns null, and a setter
   * stores nothing and returns null. Otherwise a setter returns the value it stored.
   */
  public static String get$P(ImportStatus_HtmlTemplateComponent component) {
    if (component != null) {
      return component.p;
    }
    return null;
  }

  public static String set$P(ImportStatus_HtmlTemplateComponent component, String value) {
    if (component != null) {
      component.p = value;
      return value;
    }
    return null;
  }

  public static String get$Progess(ImportStatus_HtmlTemplateComponent component) {
    if (component != null) {
      return component.progess;
    }
    return null;
  }

  public static String set$Progess(ImportStatus_HtmlTemplateComponent component, String value) {
    if (component != null) {
      component.progess = value;
      return value;
    }
    return null;
  }

  public static Throwable get$T(ImportStatus_HtmlTemplateComponent component) {
    if (component != null) {
      return component.t;
    }
    return null;
  }

  public static Throwable set$T(ImportStatus_HtmlTemplateComponent component, Throwable value) {
    if (component != null) {
      component.t = value;
      return value;
    }
    return null;
  }
}
