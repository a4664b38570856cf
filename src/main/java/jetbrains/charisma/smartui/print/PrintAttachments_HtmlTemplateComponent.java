/*
 * Renders the permitted attachments of the issue passed in the "issue" template parameter as HTML.
 * onEnter filters the issue's attachments by permission and caches both the filtered set and its
 * count in fields, which renderTemplate then reads. renderTemplate therefore depends on onEnter
 * having run first; otherwise allowedSize stays 0 and nothing is written. The boolean "fsi"
 * parameter picks one of two layouts: an ordered list with a hide/show link and inline image
 * previews, or a flat run of links with the print-att class.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PrintAttachments_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Permission-filtered attachments, set in onEnter and walked by whichever rendering loop "fsi"
   * selects.
   */
  private Iterable<Entity> allowedAttachments;
  /**
   * Cached count of allowedAttachments, so the empty check, the count text and the singular/plural
   * choice need no further query.
   */
  private int allowedSize;

  /**
   * Constructors differ only in whether an action controller, a parent component and a template
   * name are supplied; missing ones are passed to the base class as null.
   */
  public PrintAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two use the fixed template name "PrintAttachments" instead of taking one from the
   * caller.
   */
  public PrintAttachments_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "PrintAttachments", templateParameters);
  }

  public PrintAttachments_HtmlTemplateComponent() {
    super(null, null, "PrintAttachments");
  }

  /**
   * Supplies the object the base class keeps in its executor field for this component.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
      // "fsi" defaults to false when the caller does not supply it
      if (this.getTemplateParameters().get("fsi") == null) {
          this.getTemplateParameters().put("fsi", false);
      }
    // Resolves the Issue persistent class for the "issue" entity, asks it for that entity's
    // attachments and keeps only those applyPermissions returns. The "issue" parameter is cast to
    // Entity, so it must hold one.
    allowedAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) this.getTemplateParameters().get("issue")));
      // For example, if 5 attachments exist and 3 pass the permission filter, allowedSize is 3.
      allowedSize = QueryOperations.getSize(allowedAttachments);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // With no permitted attachments the component emits nothing at all, not even the heading.
    if (allowedSize > 0) {
        builderContext.appendIndent();
        // Only the fsi layout shows the count. With 3 attachments it writes two line breaks, then
        // "3 ", and the heading below completes it as "3 Attachments: "; without fsi the heading
        // is just "Attachments: ".
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")).booleanValue()) {
            builderContext.appendIndent();
            builderContext.append("<br/><br/>");
            builderContext.append(HtmlStringUtil.html(Integer.valueOf(allowedSize)));
            builderContext.append(" ");
            builderContext.appendNewLine();
        }
    builderContext.append("Attachment");
    // Plural choice: allowedSize 1 gives "Attachment: ", 2 or more gives "Attachments: ".
    builderContext.append(HtmlStringUtil.html(allowedSize > 1?"s: ":": "));
    builderContext.appendNewLine();
        // In the fsi layout a link holds two spans, "Hide attachments" and "Show attachments". The
        // show span starts with class "hidden", so only the hide label is visible at first. Each
        // element carries a cn attribute with its ref path and an id.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")).booleanValue()) {
            builderContext.appendIndent();
            builderContext.append("(<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggler"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // The id comes from the component's full labeled input name for "toggler", passed
            // through checkId and then HTML-escaped; the spans and the list follow the same
            // pattern.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggler"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append("<span");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hide"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hide"))));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append("Hide attachments");
            builderContext.append("</span>");
            builderContext.append("<span");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("show"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("show"))));
            builderContext.append("\"");
            builderContext.append(" class=\"hidden\"");
            builderContext.append(">");
            builderContext.append("Show attachments");
            builderContext.append("</span>");
            builderContext.append("</a>)");
            builderContext.appendNewLine();
        }
        // The fsi layout wraps the attachments in an ordered list; the else branch writes bare
        // links instead.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")).booleanValue()) {
            builderContext.appendIndent();
            builderContext.append("<ol");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachments"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachments"))));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            // Indent level rises here for the list items and is restored by the decreaseIndent
            // after the loop.
            builderContext.increaseIndent();
              for(Entity attach : allowedAttachments) {
                  builderContext.appendIndent();
                  builderContext.append("<li");
                  builderContext.append(" class=\"");
                  if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")).booleanValue()) {
                      builderContext.append("print-att");
                  }
                  builderContext.append("\"");
                  builderContext.append(">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<a");
                  builderContext.append(" href=\"");
                  // Each attachment links to its persistent file URL, escaped for the attribute.
                  // The same call also feeds the image preview below.
                  builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, Boolean.valueOf(true))));
                  builderContext.append("\">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  // The link text is the attachment's "name" property, HTML-escaped.
                  builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(attach, "name", String.class, null)));
                  builderContext.appendNewLine();
                  // Inline preview only in the fsi layout, and only when PersistentFile's isImage
                  // accepts the attachment; the image sits inside the link, after a line break.
                  if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")).booleanValue() && ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).isImage(attach)) {
                      builderContext.appendIndent();
                      builderContext.append("<br/>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<img src=\"");
                      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, Boolean.valueOf(true))));
                      builderContext.append("\"");
                      builderContext.append("/>");
                      builderContext.appendNewLine();
                  }
                  // These two decreaseIndent calls unwind the increaseIndent calls made after
                  // opening the list item and the link, keeping the output indentation balanced.
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</a>");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</li>");
                  builderContext.appendNewLine();
              }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</ol>");
            builderContext.appendNewLine();
        } else {
            // The other layout: no list, no toggle and no previews, just one anchor per attachment
            // carrying class print-att, with the same URL and escaped name as the list layout.
            for(Entity attach : allowedAttachments) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" class=\"print-att\"");
                builderContext.append(" href=\"");
                builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, Boolean.valueOf(true))));
                builderContext.append("\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(attach, "name", String.class, null)));
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</a>");
                builderContext.appendNewLine();
            }
        }
    }
  }
}
