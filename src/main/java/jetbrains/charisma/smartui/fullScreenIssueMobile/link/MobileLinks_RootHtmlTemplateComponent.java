/*
 * Builds the mobile page listing the links of one issue, which is taken from the issue action
 * parameter. initTemplateParameters converts that parameter to an Entity and rejects a missing
 * one. doHasAccess checks read permission on it, and fillLayoutParameters hands the layout a body
 * class, a title and the issue. doBuildComponentTree and renderTemplate each create or reuse the
 * same three children: a header named hm, a MobileLinksList with all set to true, and a
 * MobileIssueFooter, each given a fresh map carrying the issue. renderTemplate also wraps them in
 * a page div and puts the list inside a content div.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class MobileLinks_RootHtmlTemplateComponent extends TemplateComponent {

  public MobileLinks_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileLinks_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileLinks_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileLinks_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a controller or parent fall back to the template name MobileLinks, and
   * without a controller initTemplateParameters defers to the superclass.
   */
  public MobileLinks_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileLinks", templateParameters);
  }

  public MobileLinks_RootHtmlTemplateComponent() {
    super(null, null, "MobileLinks");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-body");
    // The title is the issue summary, a " : " separator and the issue id, so summary S with id X
    // gives "S : X". The entity is reached as IssueImpl through DnqUtils to call getId.
    MapSequence.fromMap(templateParameters).put("title", ((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)) + " : " + ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    MapSequence.fromMap(templateParameters).put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access means the issue grants OperationImpl.READ, checked on the IssueImpl persistent class
    // instance with the entity itself passed as the argument.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.READ.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // Each child gets its own new StringHashMap holding only the issue, so no two children share
      // a parameter map.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent parentTc = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTc;
      if (parentTc != null) {
        String childTemplateName = "hm";
        // A child kept from an earlier build under the same name is reused with the new parameters
        // rather than recreated, so any state it holds carries over. Only a missing child is
        // constructed with this component as its parent.
        childTc = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTc != null) {
          childTc.setTemplateParameters(childTemplateParameters);
        } else {
          childTc = new MobileHeader_HtmlTemplateComponent(parentTc, childTemplateName, childTemplateParameters);
        }
        // The child is registered on the parent under its template name, which for a newly built
        // child is the same name passed to getOldChildTemplateComponent above.
        parentTc.addChildTemplateComponent(childTc.getTemplateName(), childTc);
      } else {
        // Without a current component there is no parent to attach to, so a detached child is
        // built and not registered.
        childTc = new MobileHeader_HtmlTemplateComponent(childTemplateParameters);
      }
      // This method appends nothing to the builder itself; it only hands each child to
      // buildComponentTree.
      TemplateComponent.buildComponentTree(childTc, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // all is set to true for the list child both here and in renderTemplate, so both passes give
      // the list the same parameters.
      childTemplateParameters.put("all", true);
      TemplateComponent parentTc = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTc;
      if (parentTc != null) {
        String childTemplateName = "MobileLinksList";
        childTc = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTc != null) {
          childTc.setTemplateParameters(childTemplateParameters);
        } else {
          childTc = new MobileLinksList_HtmlTemplateComponent(parentTc, childTemplateName, childTemplateParameters);
        }
        parentTc.addChildTemplateComponent(childTc.getTemplateName(), childTc);
      } else {
        childTc = new MobileLinksList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTc, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent parentTc = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTc;
      if (parentTc != null) {
        String childTemplateName = "MobileIssueFooter";
        childTc = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTc != null) {
          childTc.setTemplateParameters(childTemplateParameters);
        } else {
          childTc = new MobileIssueFooter_HtmlTemplateComponent(parentTc, childTemplateName, childTemplateParameters);
        }
        parentTc.addChildTemplateComponent(childTc.getTemplateName(), childTc);
      } else {
        childTc = new MobileIssueFooter_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTc, builderContext);
    }
  }

  @SuppressWarnings("rawtypes")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Writes the page container, then the header, the content and the footer in that order. Each
    // child is resolved as in doBuildComponentTree, but here it also gets a ref name and is
    // rendered in place by buildTemplateComponent.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" id=\"linksPage\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(" data-role=\"page\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent parentTc = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTc;
        if (parentTc != null) {
          String childTemplateName = "hm";
          childTc = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTc == null) {
            childTc = new MobileHeader_HtmlTemplateComponent(parentTc, childTemplateName, childTemplateParameters);
          } else {
            childTc.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the child is made with its default constructor, so it keeps
          // its default template name, and its parameters are set afterwards. The registration
          // step below is skipped in this case.
          childTc = new MobileHeader_HtmlTemplateComponent();
          childTc.setTemplateParameters(childTemplateParameters);
        }
        // The ref name equals the child name used for lookup, hm.
        childTc.setRefName("hm");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
        }
        // buildTemplateComponent writes the child's markup at this point in the output, so the
        // order of these blocks fixes the order of header, content and footer on the page.
        TemplateComponent.buildTemplateComponent(childTc, builderContext);
      }
      builderContext.appendIndent();
      // The content div opens and closes without changing the indentation, so the list sits inside
      // it only by its position in the output.
      builderContext.append("<div");
      builderContext.append(" data-role=\"content\"");
      builderContext.append(">");
      {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("all", true);
          TemplateComponent parentTc = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTc;
          if (parentTc != null) {
            String childTemplateName = "MobileLinksList";
            childTc = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTc == null) {
              childTc = new MobileLinksList_HtmlTemplateComponent(parentTc, childTemplateName, childTemplateParameters);
            } else {
              childTc.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTc = new MobileLinksList_HtmlTemplateComponent();
            childTc.setTemplateParameters(childTemplateParameters);
          }
          childTc.setRefName("MobileLinksList");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
          }
          TemplateComponent.buildTemplateComponent(childTc, builderContext);
        }
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent parentTc = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTc;
        if (parentTc != null) {
          String childTemplateName = "MobileIssueFooter";
          childTc = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTc == null) {
            childTc = new MobileIssueFooter_HtmlTemplateComponent(parentTc, childTemplateName, childTemplateParameters);
          } else {
            childTc.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTc = new MobileIssueFooter_HtmlTemplateComponent();
          childTc.setTemplateParameters(childTemplateParameters);
        }
        childTc.setRefName("MobileIssueFooter");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
        }
        TemplateComponent.buildTemplateComponent(childTc, builderContext);
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // Parameters are read from the action only when the component runs under a controller. The
      // issue string is turned into an Entity by the typeConvertManager bean fetched from
      // ServiceLocator.
      MapSequence.fromMap(rootMap).put("issue", ((Entity) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("issue")), Entity.class.getName()))));
      // A null conversion result stops the page with PageNotFoundException, whose message quotes
      // the raw parameter value. Without this check, doHasAccess and fillLayoutParameters would
      // receive a null issue.
      if (rootMap.get("issue") == null) {
        throw new PageNotFoundException("Issue [ " + action.getActionParameters().get("issue") + " ] was not found or has been removed");
      }
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
