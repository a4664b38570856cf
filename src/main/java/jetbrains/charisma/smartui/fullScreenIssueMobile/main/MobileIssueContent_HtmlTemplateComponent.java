/*
 * Renders the full-screen mobile view of one issue, taken from the "issue" template parameter, as
 * nested HTML, and keeps a tree of child components for it. renderTemplate writes a reporter line,
 * then a header child, then a content block. The content block holds an id and summary list,
 * followed by the tag list, description, properties, attachments and comments children.
 * doBuildComponentTree builds the same children under the same names and parameters but writes no
 * markup. In both methods a child left under the same name from an earlier pass is reused,
 * otherwise a new one is created.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssueMobile.attachment.MobileInplaceAttachments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.comments.MobileComments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.properties.MobilePropertiesList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileTagList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose parameters must contain an "issue" entity; both methods read it through
 * builder.getCurrentTemplateComponent() rather than from a field of this class.
 */
public class MobileIssueContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent they pass on; whichever
   * is absent goes to the superclass as null.
   */
  public MobileIssueContent_HtmlTemplateComponent(TemplateComponent parentComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentComponent, refName, templateParameters);
  }

  public MobileIssueContent_HtmlTemplateComponent(TemplateComponent parentComponent, String refName) {
    super(null, parentComponent, refName);
  }

  public MobileIssueContent_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }

  public MobileIssueContent_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentComponent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parentComponent, refName, templateParameters);
  }

  /**
   * Without a parent, the template name "MobileIssueContent" also serves as the ref name.
   */
  public MobileIssueContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileIssueContent", templateParameters);
  }

  /**
   * Same default ref name as above, with no template parameters supplied.
   */
  public MobileIssueContent_HtmlTemplateComponent() {
    super(null, null, "MobileIssueContent");
  }

  /**
   * Writes all markup in one pass, in document order. Each increaseIndent is matched by a
   * decreaseIndent before the closing tag of the same element. Markup added inside a block must
   * keep these pairs balanced, or the indentation of everything written after it shifts.
   */
  @Override
  protected void renderTemplate(Map<String, Object> context, TBuilderContext builder) {
    // The refresh element id is computed by ParameterUtil from the "id" key and the full labeled
    // input name of "mic". The same pair goes through builder.checkId for the outer div's id
    // attribute, so the refresh target and that div draw on the same inputs.
    String refElId = ParameterUtil.getParameterString("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("mic"));
    setRefreshElementId(refElId);
    // When tryRenderHidden reports true, nothing more is written here, including none of the child
    // components.
    if (tryRenderHidden(context, builder, refElId)) {
      return;
    }
    // Outer wrapper div whose cn attribute holds the ref path of "mic". It stays open until the
    // last closing tag and encloses the reporter line, the header and the content block.
    builder.appendIndent();
    builder.append("<div");
    builder.append(" cn=\"");
    builder.append(builder.getCurrentTemplateComponent().getRefPath("mic"));
    builder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builder);
    builder.append(" id=\"");
    builder.append(HtmlStringUtil.html(builder.checkId("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("mic"))));
    builder.append("\"");
    builder.append(">");
    builder.appendNewLine();
    
    builder.increaseIndent();
    
      builder.appendIndent();
      builder.append("<div");
      builder.append(" class=\"m-bckgr m-reporter\"");
      builder.append(">");
      builder.appendNewLine();
      
      builder.increaseIndent();
      
        // Reporter line text is the reporter's visible name, a comma, then the creation date.
        builder.appendIndent();
        // append reporter
        builder.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"))));
        // The creation time is read as a Long from the "created" property and converted into the
        // time zone of the current resident user, not the reporter's. It is then printed with the
        // "humanDateTime" formatter, so one stored instant shows different clock times to users in
        // different zones.
        builder.append(", ");
        // append reporting date
        builder.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
        builder.appendNewLine();
      
      builder.decreaseIndent();
      
      builder.appendIndent();
      builder.append("</div>");
      builder.appendNewLine();
      
    
    // Header child "h" gets the issue, the page selector "div.m-page-main", the tags id as
    // "right", the properties id as "left" and a hidden back button. doBuildComponentTree builds
    // the same map, so any change must be made in both places.
    Map<String, Object> params0 = new StringHashMap<Object>();
    params0.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params0.put("pageSelector", "div.m-page-main");
    params0.put("right", MobileUtil.getTagsId());
    params0.put("left", MobileUtil.getPropertiesId());
    params0.put("hiddenBackBtn", true);
    TemplateComponent instance0 = null;
    TemplateComponent parentCmp0 = builder.getCurrentTemplateComponent();
    if (parentCmp0 != null) {
      String tName0 = "h";
      // A child kept from a previous pass under the same name is reused and given fresh
      // parameters, so it outlives re-rendering; a new one is made only when none is found.
      instance0 = builder.getOldChildTemplateComponent(tName0);
      if (instance0 == null) {
        instance0 = new MobileHeader_HtmlTemplateComponent(parentCmp0, tName0, params0);
      } else {
        instance0.setTemplateParameters(params0);
      }
    } else {
      instance0 = new MobileHeader_HtmlTemplateComponent();
      instance0.setTemplateParameters(params0);
    }
    // The ref name is set here for every branch, so reused and detached instances also carry "h".
    instance0.setRefName("h");
    {
      TemplateComponent parentCmp = builder.getCurrentTemplateComponent();
      if (parentCmp != null) {
        // Registering under the child's template name attaches it to the current component before
        // it renders.
        parentCmp.addChildTemplateComponent(instance0.getTemplateName(), instance0);
      }
    }
    // The header writes its own markup at this point, between the reporter div and the content
    // div.
    TemplateComponent.buildTemplateComponent(instance0, builder);
    builder.appendIndent();
    // Content div labeled "issueContent". It carries the mobile theme and a full-screen flag as
    // data attributes and holds the list and every remaining child.
    builder.append("<div");
    builder.append(" cn=\"");
    builder.append(builder.getCurrentTemplateComponent().getRefPath("issueContent"));
    builder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builder);
    builder.append(" id=\"");
    builder.append(HtmlStringUtil.html(builder.checkId("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"))));
    builder.append("\"");
    builder.append(" class=\"m-content\"");
    builder.append(" data-theme=\"");
    builder.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builder.append("\"");
    builder.append(" data-fullscreen=\"true\"");
    builder.append(">");
    builder.appendNewLine();
    
    builder.increaseIndent();
    
      builder.appendIndent();
      builder.append("<ul");
      builder.append(">");
      builder.appendNewLine();
      
      builder.increaseIndent();
      
        // Guests get no watches item. The same condition guards the "w" child in
        // doBuildComponentTree.
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
          
          builder.appendIndent();
          builder.append("<li");
          builder.append(" class=\"m-list-item\"");
          builder.append(">");
          builder.appendNewLine();
          
          builder.increaseIndent();
          
            builder.appendIndent();
            // watches
            Map<String, Object> params29 = new StringHashMap<Object>();
            // Watches child "w" receives only the issue.
            params29.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            TemplateComponent instance29 = null;
            TemplateComponent parentCmp29 = builder.getCurrentTemplateComponent();
            if (parentCmp29 != null) {
              String tName29 = "w";
              instance29 = builder.getOldChildTemplateComponent(tName29);
              if (instance29 == null) {
                instance29 = new Watches_HtmlTemplateComponent(parentCmp29, tName29, params29);
              } else {
                instance29.setTemplateParameters(params29);
              }
            } else {
              instance29 = new Watches_HtmlTemplateComponent();
              instance29.setTemplateParameters(params29);
            }
            instance29.setRefName("w");
            {
              TemplateComponent parentCmp = builder.getCurrentTemplateComponent();
              if (parentCmp != null) {
                parentCmp.addChildTemplateComponent(instance29.getTemplateName(), instance29);
              }
            }
            TemplateComponent.buildTemplateComponent(instance29, builder);
            builder.appendNewLine();
          
          builder.decreaseIndent();
          
          builder.appendIndent();
          builder.append("</li>");
          builder.appendNewLine();
        }
      
      
      builder.appendIndent();
      builder.append("<li");
      // The class attribute is left open so the resolved check can append to it. A resolved issue
      // yields "m-list-item issueId resolved"; otherwise the value ends with a trailing space.
      builder.append(" class=\"m-list-item issueId ");
      // issue id
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builder.append("resolved");
      }
      builder.append("\"");
      builder.append(">");
      builder.appendNewLine();
      
      builder.increaseIndent();
      
        builder.appendIndent();
        // The visible text is the id returned by IssueImpl.getId for the issue entity.
        builder.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        builder.appendNewLine();
      
      builder.decreaseIndent();
      
      builder.appendIndent();
      builder.append("</li>");
      builder.appendNewLine();
      
      builder.appendIndent();
      builder.append("<li");
      // The summary item turns grey with "m-grey-text" under the same resolved test as the id
      // item, so a resolved issue gets both the marked id and the grey summary.
      builder.append(" class=\"m-list-item issue-summary ");
      // issue summary
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builder.append("m-grey-text");
      }
      builder.append("\"");
      builder.append(">");
      builder.appendNewLine();
      
      builder.increaseIndent();
      
        builder.appendIndent();
        // The summary is read as the String property "summary" of the issue.
        builder.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
        builder.appendNewLine();
      
      builder.decreaseIndent();
      
      builder.appendIndent();
      builder.append("</li>");
      builder.appendNewLine();
      
    
    // Closes the list indent opened after the ul tag. The children below then render inside the
    // content div at the list's own level.
    builder.decreaseIndent();
    
    builder.appendIndent();
    builder.append("</ul>");
    builder.appendNewLine();
    
    // The remaining children follow in a fixed order: tags "mtl", description "MobileDescription",
    // properties "mpl", attachments "ma" and comments "mcl". The order of these blocks sets their
    // order on the page.
    Map<String, Object> params5 = new StringHashMap<Object>();
    params5.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent instance5 = null;
    TemplateComponent parentCmp5 = builder.getCurrentTemplateComponent();
    if (parentCmp5 != null) {
      String tName5 = "mtl";
      instance5 = builder.getOldChildTemplateComponent(tName5);
      if (instance5 == null) {
        instance5 = new MobileTagList_HtmlTemplateComponent(parentCmp5, tName5, params5);
      } else {
        instance5.setTemplateParameters(params5);
      }
    } else {
      instance5 = new MobileTagList_HtmlTemplateComponent();
      instance5.setTemplateParameters(params5);
    }
    instance5.setRefName("mtl");
    {
      TemplateComponent parentCmp = builder.getCurrentTemplateComponent();
      if (parentCmp != null) {
        parentCmp.addChildTemplateComponent(instance5.getTemplateName(), instance5);
      }
    }
    TemplateComponent.buildTemplateComponent(instance5, builder);
    
    Map<String, Object> params7 = new StringHashMap<Object>();
    params7.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent instance7 = null;
    TemplateComponent parentCmp7 = builder.getCurrentTemplateComponent();
    if (parentCmp7 != null) {
      String tName7 = "MobileDescription";
      instance7 = builder.getOldChildTemplateComponent(tName7);
      if (instance7 == null) {
        instance7 = new MobileDescription_HtmlTemplateComponent(parentCmp7, tName7, params7);
      } else {
        instance7.setTemplateParameters(params7);
      }
    } else {
      instance7 = new MobileDescription_HtmlTemplateComponent();
      instance7.setTemplateParameters(params7);
    }
    instance7.setRefName("MobileDescription");
    {
      TemplateComponent parentCmp = builder.getCurrentTemplateComponent();
      if (parentCmp != null) {
        parentCmp.addChildTemplateComponent(instance7.getTemplateName(), instance7);
      }
    }
    TemplateComponent.buildTemplateComponent(instance7, builder);
    
    Map<String, Object> params9 = new StringHashMap<Object>();
    params9.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // "all" set to false goes to properties, attachments and comments, but not to the tag list or
    // description.
    params9.put("all", false);
    TemplateComponent instance9 = null;
    TemplateComponent parentCmp9 = builder.getCurrentTemplateComponent();
    if (parentCmp9 != null) {
      String tName9 = "mpl";
      instance9 = builder.getOldChildTemplateComponent(tName9);
      if (instance9 == null) {
        instance9 = new MobilePropertiesList_HtmlTemplateComponent(parentCmp9, tName9, params9);
      } else {
        instance9.setTemplateParameters(params9);
      }
    } else {
      instance9 = new MobilePropertiesList_HtmlTemplateComponent();
      instance9.setTemplateParameters(params9);
    }
    instance9.setRefName("mpl");
    {
      TemplateComponent parentCmp = builder.getCurrentTemplateComponent();
      if (parentCmp != null) {
        parentCmp.addChildTemplateComponent(instance9.getTemplateName(), instance9);
      }
    }
    TemplateComponent.buildTemplateComponent(instance9, builder);
    
    Map<String, Object> params11 = new StringHashMap<Object>();
    params11.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params11.put("all", false);
    TemplateComponent instance11 = null;
    TemplateComponent parentCmp11 = builder.getCurrentTemplateComponent();
    if (parentCmp11 != null) {
      String tName11 = "ma";
      instance11 = builder.getOldChildTemplateComponent(tName11);
      if (instance11 == null) {
        instance11 = new MobileInplaceAttachments_HtmlTemplateComponent(parentCmp11, tName11, params11);
      } else {
        instance11.setTemplateParameters(params11);
      }
    } else {
      instance11 = new MobileInplaceAttachments_HtmlTemplateComponent();
      instance11.setTemplateParameters(params11);
    }
    instance11.setRefName("ma");
    {
      TemplateComponent parentCmp = builder.getCurrentTemplateComponent();
      if (parentCmp != null) {
        parentCmp.addChildTemplateComponent(instance11.getTemplateName(), instance11);
      }
    }
    TemplateComponent.buildTemplateComponent(instance11, builder);
    
    Map<String, Object> params13 = new StringHashMap<Object>();
    params13.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params13.put("all", false);
    TemplateComponent instance13 = null;
    TemplateComponent parentCmp13 = builder.getCurrentTemplateComponent();
    if (parentCmp13 != null) {
      String tName13 = "mcl";
      instance13 = builder.getOldChildTemplateComponent(tName13);
      if (instance13 == null) {
        instance13 = new MobileComments_HtmlTemplateComponent(parentCmp13, tName13, params13);
      } else {
        instance13.setTemplateParameters(params13);
      }
    } else {
      instance13 = new MobileComments_HtmlTemplateComponent();
      instance13.setTemplateParameters(params13);
    }
    instance13.setRefName("mcl");
    {
      TemplateComponent parentCmp = builder.getCurrentTemplateComponent();
      if (parentCmp != null) {
        parentCmp.addChildTemplateComponent(instance13.getTemplateName(), instance13);
      }
    }
    TemplateComponent.buildTemplateComponent(instance13, builder);
    
    
    // Undoes the content div's indent before its closing tag.
    builder.decreaseIndent();
    
    builder.appendIndent();
    builder.append("</div>");
    builder.appendNewLine();
    
    // Undoes the outer wrapper's indent. The last tag closes the div opened with the "mic" ref
    // path.
    builder.decreaseIndent();
    
    builder.appendIndent();
    builder.append("</div>");
    builder.appendNewLine();
    
  }

  /**
   * Builds the child component tree without writing HTML, mirroring renderTemplate's children,
   * names and parameters. Unlike renderTemplate, it has no tryRenderHidden check and sets no ref
   * names explicitly.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> context, TBuilderContext builder) {
    Map<String, Object> params0 = new StringHashMap<Object>();
    params0.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params0.put("pageSelector", "div.m-page-main");
    params0.put("right", MobileUtil.getTagsId());
    params0.put("left", MobileUtil.getPropertiesId());
    params0.put("hiddenBackBtn", true);
    TemplateComponent instance0 = null;
    TemplateComponent parentCmp0 = builder.getCurrentTemplateComponent();
    if (parentCmp0 != null) {
      String tName0 = "h";
      instance0 = builder.getOldChildTemplateComponent(tName0);
      if (instance0 != null) {
        instance0.setTemplateParameters(params0);
      } else {
        instance0 = new MobileHeader_HtmlTemplateComponent(parentCmp0, tName0, params0);
      }
      // Here the child is registered right after lookup or creation, before its own subtree is
      // built.
      parentCmp0.addChildTemplateComponent(instance0.getTemplateName(), instance0);
    } else {
      // The detached case uses the constructor that takes the parameter map, so no separate
      // setTemplateParameters call follows.
      instance0 = new MobileHeader_HtmlTemplateComponent(params0);
    }
    // Continues into the header's own subtree.
    TemplateComponent.buildComponentTree(instance0, builder);
    
    // Must match the guest check in renderTemplate, so the "w" child exists in both passes or in
    // neither.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) 
    {
      Map<String, Object> params2 = new StringHashMap<Object>();
      params2.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent instance2 = null;
      TemplateComponent parentCmp2 = builder.getCurrentTemplateComponent();
      if (parentCmp2 != null) {
        String tName2 = "w";
        instance2 = builder.getOldChildTemplateComponent(tName2);
        if (instance2 != null) {
          instance2.setTemplateParameters(params2);
        } else {
          instance2 = new Watches_HtmlTemplateComponent(parentCmp2, tName2, params2);
        }
        parentCmp2.addChildTemplateComponent(instance2.getTemplateName(), instance2);
      } else {
        instance2 = new Watches_HtmlTemplateComponent(params2);
      }
      TemplateComponent.buildComponentTree(instance2, builder);
    }
    
    // Tag list, description, properties, attachments and comments follow with the same names,
    // order and parameters as in renderTemplate.
    Map<String, Object> params3 = new StringHashMap<Object>();
    params3.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent instance3 = null;
    TemplateComponent parentCmp3 = builder.getCurrentTemplateComponent();
    if (parentCmp3 != null) {
      String tName3 = "mtl";
      instance3 = builder.getOldChildTemplateComponent(tName3);
      if (instance3 != null) {
        instance3.setTemplateParameters(params3);
      } else {
        instance3 = new MobileTagList_HtmlTemplateComponent(parentCmp3, tName3, params3);
      }
      parentCmp3.addChildTemplateComponent(instance3.getTemplateName(), instance3);
    } else {
      instance3 = new MobileTagList_HtmlTemplateComponent(params3);
    }
    TemplateComponent.buildComponentTree(instance3, builder);
    
    Map<String, Object> params4 = new StringHashMap<Object>();
    params4.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent instance4 = null;
    TemplateComponent parentCmp4 = builder.getCurrentTemplateComponent();
    if (parentCmp4 != null) {
      String tName4 = "MobileDescription";
      instance4 = builder.getOldChildTemplateComponent(tName4);
      if (instance4 != null) {
        instance4.setTemplateParameters(params4);
      } else {
        instance4 = new MobileDescription_HtmlTemplateComponent(parentCmp4, tName4, params4);
      }
      parentCmp4.addChildTemplateComponent(instance4.getTemplateName(), instance4);
    } else {
      instance4 = new MobileDescription_HtmlTemplateComponent(params4);
    }
    TemplateComponent.buildComponentTree(instance4, builder);
    
    Map<String, Object> params5 = new StringHashMap<Object>();
    params5.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // "all" is false here as well, for properties, attachments and comments alike.
    params5.put("all", false);
    TemplateComponent instance5 = null;
    TemplateComponent parentCmp5 = builder.getCurrentTemplateComponent();
    if (parentCmp5 != null) {
      String tName5 = "mpl";
      instance5 = builder.getOldChildTemplateComponent(tName5);
      if (instance5 != null) {
        instance5.setTemplateParameters(params5);
      } else {
        instance5 = new MobilePropertiesList_HtmlTemplateComponent(parentCmp5, tName5, params5);
      }
      parentCmp5.addChildTemplateComponent(instance5.getTemplateName(), instance5);
    } else {
      instance5 = new MobilePropertiesList_HtmlTemplateComponent(params5);
    }
    TemplateComponent.buildComponentTree(instance5, builder);
    
    Map<String, Object> params6 = new StringHashMap<Object>();
    params6.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params6.put("all", false);
    TemplateComponent instance6 = null;
    TemplateComponent parentCmp6 = builder.getCurrentTemplateComponent();
    if (parentCmp6 != null) {
      String tName6 = "ma";
      instance6 = builder.getOldChildTemplateComponent(tName6);
      if (instance6 != null) {
        instance6.setTemplateParameters(params6);
      } else {
        instance6 = new MobileInplaceAttachments_HtmlTemplateComponent(parentCmp6, tName6, params6);
      }
      parentCmp6.addChildTemplateComponent(instance6.getTemplateName(), instance6);
    } else {
      instance6 = new MobileInplaceAttachments_HtmlTemplateComponent(params6);
    }
    TemplateComponent.buildComponentTree(instance6, builder);
    
    Map<String, Object> params7 = new StringHashMap<Object>();
    params7.put("issue", (Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params7.put("all", false);
    TemplateComponent instance7 = null;
    TemplateComponent parentCmp7 = builder.getCurrentTemplateComponent();
    if (parentCmp7 != null) {
      String tName7 = "mcl";
      instance7 = builder.getOldChildTemplateComponent(tName7);
      if (instance7 != null) {
        instance7.setTemplateParameters(params7);
      } else {
        instance7 = new MobileComments_HtmlTemplateComponent(parentCmp7, tName7, params7);
      }
      parentCmp7.addChildTemplateComponent(instance7.getTemplateName(), instance7);
    } else {
      instance7 = new MobileComments_HtmlTemplateComponent(params7);
    }
    // The comments child comes last, as it does in the rendered markup.
    TemplateComponent.buildComponentTree(instance7, builder);
    
  }

}
