/*
 * Renders an issue's attachments as an HTML list for the mobile view and builds the matching
 * component tree. renderTemplate writes a div wrapping a ul with one li per entity in the
 * "attachments" template parameter. Each li holds a new-tab link to the stored file, the escaped
 * file name, and a FileSize child that prints the "size" value. doBuildComponentTree walks the
 * same list and creates or reuses FileSize children the same way without writing any output, so
 * both paths attach children alike.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.panel.attachment.FileSize_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MobileAttachmentContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The six constructors differ only in whether a controller, a parent or parameters are supplied.
   * The last two have neither parent nor controller and use the fixed template name
   * "MobileAttachmentContent".
   */
  public MobileAttachmentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileAttachmentContent", templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent() {
    super(null, null, "MobileAttachmentContent");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter together with the full labeled input name of
    // "issueAttachments", and it is set as the refresh element id before any output is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAttachments"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true it has already handled this component, so nothing else is
    // written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueAttachments"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before it lands in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAttachments"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachmentList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachmentList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-ul m-indent m-btm-indent\"");
    builderContext.append(" data-role=\"none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "attachments" parameter is cast to Iterable<Entity>. An empty one yields an empty ul,
    // while a null value makes the for-each throw a NullPointerException.
    for (Entity attachment : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachments")) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"m-li m-inset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Each increaseIndent inside the item (li, link, span) is matched by a decreaseIndent below,
      // so the indent returns to the ul level after every item; added markup must keep that
      // balance.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"m-link\"");
      builderContext.append(" target=\"_blank\" href=\"");
      // The link opens the stored file in a new tab, and the URL is HTML-escaped because it sits
      // inside the href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attachment, null, null, true)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The "name" property is read as a String with null as the default, and it is escaped before
      // output.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"m-grey-text\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The child's only parameter is the attachment's "size" property as a Long, null by
        // default.
        childTemplateParameters.put("size", PrimitiveAssociationSemantics.get(attachment, "size", Long.class, null));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "FileSize";
          // A child left from an earlier build under the name "FileSize" is reused with the fresh
          // parameters; otherwise a new one is made with this component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is built standalone, and its parameters are set
          // afterwards.
          childTemplateComponent = new FileSize_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("FileSize");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child's output falls between the indent written above and the new line below, inside
        // the span.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // These closing steps undo the two increases made for the div and the ul.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors the child handling in renderTemplate for each attachment but calls
    // buildComponentTree and writes nothing, so the two loops must change together.
    for (Entity attachment : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachments")) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("size", PrimitiveAssociationSemantics.get(attachment, "size", Long.class, null));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "FileSize";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here the child is added to the current component in both the reused and the new case.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the parameters go straight to the constructor instead of
          // being set afterwards as in renderTemplate.
          childTemplateComponent = new FileSize_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
