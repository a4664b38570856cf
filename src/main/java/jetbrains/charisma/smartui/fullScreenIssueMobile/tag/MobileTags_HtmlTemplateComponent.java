/*
 * Renders a mobile issue-tags page as an HTML div marked as a page, holding a header, a content
 * block with an add-tag child and an issue footer. renderTemplate writes the markup and builds
 * each child inline. doBuildComponentTree sets up the same three children without writing any
 * HTML. Both methods reuse an existing child found by ref name ("ht", "tl", "MobileIssueFooter")
 * when there is one, and otherwise create it. Each child gets the "issue" parameter from this
 * component's own parameters, and the add-tag child also gets "tagsChanged".
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the tags page; its constructors only forward to TemplateComponent,
 * passing null for whichever controller or parent is not supplied.
 */
public class MobileTags_HtmlTemplateComponent extends TemplateComponent {
  public MobileTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "MobileTags" as the template name.
   */
  public MobileTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileTags", templateParameters);
  }

  public MobileTags_HtmlTemplateComponent() {
    super(null, null, "MobileTags");
  }

  /**
   * Writes the page div, then builds the header, then the content div wrapping the add-tag child,
   * then the footer, so they appear in that order in the output.
   */
  protected void renderTemplate(Map<String, Object> _mpsRoot, TBuilderContext mpsBContext) {
    // The element id is read from the "id" parameter, with the full labeled input name for "tags"
    // passed alongside it; the same pair is used again for the id attribute below.
    String id = ParameterUtil.getParameterString("id", mpsBContext.getCurrentTemplateComponent().getFullLabeledInputName("tags"));
    // The refresh id is stored before the hidden check, so it is recorded even when
    // tryRenderHidden renders the hidden form and the method returns without writing the page.
    setRefreshElementId(id);
    if (tryRenderHidden(_mpsRoot, mpsBContext, id)) {
      return;
    }
    mpsBContext.appendIndent();
    mpsBContext.append("<div");
    mpsBContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for "tags", linking the element to the
    // component.
    mpsBContext.append(mpsBContext.getCurrentTemplateComponent().getRefPath("tags"));
    mpsBContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(mpsBContext);
    mpsBContext.append(" id=\"");
    // Values written into attributes go through HtmlStringUtil.html so quotes and angle brackets
    // cannot break out of the attribute.
    mpsBContext.append(HtmlStringUtil.html(mpsBContext.checkId("id", mpsBContext.getCurrentTemplateComponent().getFullLabeledInputName("tags"))));
    mpsBContext.append("\"");
    mpsBContext.append(" class=\"m-page-tags\"");
    mpsBContext.append(" data-url=\"");
    // The data-url and data-theme values come from MobileUtil and are escaped the same way as the
    // id.
    mpsBContext.append(HtmlStringUtil.html(MobileUtil.getTagsUrl()));
    mpsBContext.append("\"");
    mpsBContext.append(" data-theme=\"");
    mpsBContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    mpsBContext.append("\"");
    mpsBContext.append(" data-role=\"page\"");
    mpsBContext.append(">");
    mpsBContext.appendNewLine();
    mpsBContext.increaseIndent();

    // Header parameters: pageSelector matches the m-page-tags class written on the page div, and
    // left and right both get MobileUtil.getMainId().
    Map<String, Object> templateParameters = new StringHashMap<Object>();
    templateParameters.put("issue", (Entity) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    templateParameters.put("pageSelector", "div.m-page-tags");
    templateParameters.put("left", MobileUtil.getMainId());
    templateParameters.put("right", MobileUtil.getMainId());
    TemplateComponent localtemplateComponent = mpsBContext.getCurrentTemplateComponent();
    TemplateComponent mpsTC2;
    // With a current component, a child already registered under "ht" is kept and only given fresh
    // parameters; otherwise a new child is made with this component as parent and "ht" as its
    // template name.
    if (localtemplateComponent != null) {
      String refName = "ht";
      mpsTC2 = mpsBContext.getOldChildTemplateComponent(refName);
      if (mpsTC2 == null) {
        mpsTC2 = new MobileHeader_HtmlTemplateComponent(localtemplateComponent, refName, templateParameters);
      } else {
        mpsTC2.setTemplateParameters(templateParameters);
      }
    } else {
      // With no current component, the header is made with no parent and its own default template
      // name, and its parameters are set afterwards.
      mpsTC2 = new MobileHeader_HtmlTemplateComponent();
      mpsTC2.setTemplateParameters(templateParameters);
    }
    // The ref name is set on every path so that a later getOldChildTemplateComponent("ht") finds
    // this child.
    mpsTC2.setRefName("ht");
    TemplateComponent localtemplateComponent1 = mpsBContext.getCurrentTemplateComponent();
    if (localtemplateComponent1 != null) {
      // Registration is skipped when there is no current component, so a parentless child is never
      // attached.
      localtemplateComponent1.addChildTemplateComponent(mpsTC2.getTemplateName(), mpsTC2);
    }
    // Building here writes the header output directly after the opening page div.
    TemplateComponent.buildTemplateComponent(mpsTC2, mpsBContext);

    mpsBContext.appendIndent();
    // Content div wrapping the add-tag child; its indent is raised here and lowered again before
    // the closing tag.
    mpsBContext.append("<div");
    mpsBContext.append(" data-role=\"content\"");
    mpsBContext.append(">");
    mpsBContext.appendNewLine();
    mpsBContext.increaseIndent();

    // The indent goes before the child and a newline after it, so the child's output sits on its
    // own indented line.
    mpsBContext.appendIndent();

    Map<String, Object> templateParameters1 = new StringHashMap<Object>();
    templateParameters1.put("issue", (Entity) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // The tagsChanged callback is passed through unchanged from this component's parameters to the
    // add-tag child.
    templateParameters1.put("tagsChanged", (_FunctionTypes._void_P1_E0) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    TemplateComponent localtemplateComponent2 = mpsBContext.getCurrentTemplateComponent();
    TemplateComponent mpsTC3;
    if (localtemplateComponent2 != null) {
      // Same reuse-or-create steps as for the header, keyed by "tl".
      String refName1 = "tl";
      mpsTC3 = mpsBContext.getOldChildTemplateComponent(refName1);
      if (mpsTC3 == null) {
        mpsTC3 = new MobileAddTag_HtmlTemplateComponent(localtemplateComponent2, refName1, templateParameters1);
      } else {
        mpsTC3.setTemplateParameters(templateParameters1);
      }
    } else {
      mpsTC3 = new MobileAddTag_HtmlTemplateComponent();
      mpsTC3.setTemplateParameters(templateParameters1);
    }
    mpsTC3.setRefName("tl");
    TemplateComponent localtemplateComponent3 = mpsBContext.getCurrentTemplateComponent();
    if (localtemplateComponent3 != null) {
      localtemplateComponent3.addChildTemplateComponent(mpsTC3.getTemplateName(), mpsTC3);
    }
    TemplateComponent.buildTemplateComponent(mpsTC3, mpsBContext);
    mpsBContext.appendNewLine();
    // Closes the content div, undoing the increaseIndent made when it opened.
    mpsBContext.decreaseIndent();
    mpsBContext.appendIndent();
    mpsBContext.append("</div>");
    mpsBContext.appendNewLine();

    // The footer gets only the issue, and is keyed by "MobileIssueFooter".
    Map<String, Object> templateParameters2 = new StringHashMap<Object>();
    templateParameters2.put("issue", (Entity) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent localtemplateComponent5 = mpsBContext.getCurrentTemplateComponent();
    TemplateComponent mpsTC4;
    if (localtemplateComponent5 != null) {
      String refName2 = "MobileIssueFooter";
      mpsTC4 = mpsBContext.getOldChildTemplateComponent(refName2);
      if (mpsTC4 == null) {
        mpsTC4 = new MobileIssueFooter_HtmlTemplateComponent(localtemplateComponent5, refName2, templateParameters2);
      } else {
        mpsTC4.setTemplateParameters(templateParameters2);
      }
    } else {
      mpsTC4 = new MobileIssueFooter_HtmlTemplateComponent();
      mpsTC4.setTemplateParameters(templateParameters2);
    }
    mpsTC4.setRefName("MobileIssueFooter");
    TemplateComponent localtemplateComponent6 = mpsBContext.getCurrentTemplateComponent();
    if (localtemplateComponent6 != null) {
      localtemplateComponent6.addChildTemplateComponent(mpsTC4.getTemplateName(), mpsTC4);
    }
    TemplateComponent.buildTemplateComponent(mpsTC4, mpsBContext);

    // Closes the page div, undoing the increaseIndent made after its opening tag.
    mpsBContext.decreaseIndent();
    mpsBContext.appendIndent();
    mpsBContext.append("</div>");
    mpsBContext.appendNewLine();
  }

  /**
   * Builds the same three children with the same ref names and parameters as renderTemplate but
   * writes no HTML, so a child found by ref name gets the same inputs whichever method created it.
   */
  protected void doBuildComponentTree(Map<String, Object> _mpsRoot, TBuilderContext mpsBContext) {
    Map<String, Object> templateParameters = new StringHashMap<Object>();
    templateParameters.put("issue", (Entity) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    templateParameters.put("pageSelector", "div.m-page-tags");
    templateParameters.put("left", MobileUtil.getMainId());
    templateParameters.put("right", MobileUtil.getMainId());
    TemplateComponent localtemplateComponent = mpsBContext.getCurrentTemplateComponent();
    TemplateComponent mpsTC2;
    if (localtemplateComponent != null) {
      String refName = "ht";
      mpsTC2 = mpsBContext.getOldChildTemplateComponent(refName);
      // A reused child only has its parameters replaced; either way the child is registered inside
      // this branch, because a current component exists here.
      if (mpsTC2 != null) {
        mpsTC2.setTemplateParameters(templateParameters);
      } else {
        mpsTC2 = new MobileHeader_HtmlTemplateComponent(localtemplateComponent, refName, templateParameters);
      }
      localtemplateComponent.addChildTemplateComponent(mpsTC2.getTemplateName(), mpsTC2);
    } else {
      // With no current component, the header is made through the parameter-only constructor and
      // is neither registered nor given a ref name.
      mpsTC2 = new MobileHeader_HtmlTemplateComponent(templateParameters);
    }
    // buildComponentTree continues the tree building into the header's own children.
    TemplateComponent.buildComponentTree(mpsTC2, mpsBContext);

    Map<String, Object> templateParameters1 = new StringHashMap<Object>();
    templateParameters1.put("issue", (Entity) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    templateParameters1.put("tagsChanged", (_FunctionTypes._void_P1_E0) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    TemplateComponent localtemplateComponent1 = mpsBContext.getCurrentTemplateComponent();
    TemplateComponent mpsTC3;
    if (localtemplateComponent1 != null) {
      String refName1 = "tl";
      mpsTC3 = mpsBContext.getOldChildTemplateComponent(refName1);
      if (mpsTC3 != null) {
        mpsTC3.setTemplateParameters(templateParameters1);
      } else {
        // A missing add-tag child is created with this component as parent and "tl" as its
        // template name.
        mpsTC3 = new MobileAddTag_HtmlTemplateComponent(localtemplateComponent1, refName1, templateParameters1);
      }
      localtemplateComponent1.addChildTemplateComponent(mpsTC3.getTemplateName(), mpsTC3);
    } else {
      // Parentless case for the add-tag child, same as for the header.
      mpsTC3 = new MobileAddTag_HtmlTemplateComponent(templateParameters1);
    }
    TemplateComponent.buildComponentTree(mpsTC3, mpsBContext);

    Map<String, Object> templateParameters2 = new StringHashMap<Object>();
    templateParameters2.put("issue", (Entity) mpsBContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent localtemplateComponent3 = mpsBContext.getCurrentTemplateComponent();
    TemplateComponent mpsTC4;
    if (localtemplateComponent3 != null) {
      String refName2 = "MobileIssueFooter";
      mpsTC4 = mpsBContext.getOldChildTemplateComponent(refName2);
      if (mpsTC4 != null) {
        mpsTC4.setTemplateParameters(templateParameters2);
      } else {
        // A missing footer is created with this component as parent, so it is registered under
        // "MobileIssueFooter".
        mpsTC4 = new MobileIssueFooter_HtmlTemplateComponent(localtemplateComponent3, refName2, templateParameters2);
      }
      localtemplateComponent3.addChildTemplateComponent(mpsTC4.getTemplateName(), mpsTC4);
    } else {
      mpsTC4 = new MobileIssueFooter_HtmlTemplateComponent(templateParameters2);
    }
    // The footer is the last child built, matching its position in renderTemplate.
    TemplateComponent.buildComponentTree(mpsTC4, mpsBContext);
  }

}
