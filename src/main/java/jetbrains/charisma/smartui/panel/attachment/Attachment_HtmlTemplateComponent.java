/*
 * Renders one issue attachment, given as template parameter "a" with its "issue", as an HTML
 * fragment. The fragment holds a thumbnail, a permitted-group icon, the file name linked to its
 * preview, the file size and optional edit and delete links. A before-render handler first builds
 * the tooltip title. renderTemplate then chooses a table layout for Internet Explorer 7 and older,
 * or a span layout for other browsers, and doBuildComponentTree creates the same child components
 * without writing markup. hasAccessToFileMenu must run during rendering before the update and
 * delete flags are read, because it sets them, and deleteAttachment later acts only if the delete
 * flag it left is true.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.awt.Dimension;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Component behind the "Attachment" template. Its three fields carry state from the before-render
 * handler and the access check into the generated markup and into the delete action, so their
 * values depend on the order in which the framework calls these methods.
 */
public class Attachment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared class logger. In this class it is used only to report a failed browser-version check in
   * isTableLayout.
   */
  protected static Log log = LogFactory.getLog(Attachment_HtmlTemplateComponent.class);


  /**
   * Tooltip text written, HTML-escaped, into the title attribute of the outer table or span. The
   * before-render handler assigns it, so it is null until that handler has run.
   */
  private String title;
  /**
   * Whether the current user may update attachment "a". hasAccessToFileMenu sets it during
   * rendering, initTemplateProperties resets it to false, and it decides whether the edit link is
   * written.
   */
  private boolean update;
  /**
   * Whether the current user may delete attachment "a". It is set and reset like update, it
   * decides whether the delete link is written, and deleteAttachment returns without doing
   * anything while it is false.
   */
  private boolean delete;

  /**
   * Creates a child of another template component, with no action controller. The name passed here
   * is the one under which the parent stores and later finds this child.
   */
  public Attachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the previous constructor, but without a parameter map. Parameters must then be
   * supplied through setTemplateParameters before rendering.
   */
  public Attachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates a top-level component driven by an action controller, with no parent component.
   */
  public Attachment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * General form that takes both an action controller and a parent. Any of the pair may be null.
   */
  public Attachment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone component with no controller and no parent. The template name is fixed to
   * "Attachment".
   */
  public Attachment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Attachment", templateParameters);
  }

  /**
   * Standalone component with neither parameters nor parent. The renderer's no-parent branch uses
   * this form and then calls setTemplateParameters.
   */
  public Attachment_HtmlTemplateComponent() {
    super(null, null, "Attachment");
  }

  /**
   * Registers three handlers: the before-render hook that builds the title, a click handler for
   * the edit link, and an event-path handler that routes to deleteAttachment.
   */
  @SuppressWarnings("OverlyLongMethod")
  protected void initEventHandlers() {
    // Runs ahead of each render, so the title reflects the attachment's current author, group and
    // creation time rather than values cached from an earlier render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {

        // The title is "Added by " plus a name and a suffix. The name is the author's full name,
        // or the issue reporter's full name when the attachment has no author. The suffix is " for
        // " plus the permitted group's name (with "All Users" passed as the fallback value) when a
        // group is set. Otherwise it is ", " plus the "created" time, converted to the current
        // user's time zone and printed with the "humanDate" formatter. Example: no author, a
        // reporter named X and no group gives "Added by X, " followed by the formatted date.
        title = "Added by " + (!EntityOperations.<Entity>equals(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("a"), "author"), null) ? PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("a"), "author"), "fullName", String.class, null) : PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("issue"), "reporter"), "fullName", String.class, null)) + (!EntityOperations.<Entity>equals(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("a"), "permittedGroup"), null) ? " for " + PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("a"), "permittedGroup"), "name", String.class, "All Users") : ", " + DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("a"), "created", null), ((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null));

      }

    };
    // Bound to the click event of the "editAttachment" widget. The same string is passed to
    // getRefPath when the edit link's cn attribute is written, which ties the link to this
    // handler.
    addEventHandler(new TemplateEventHandler(getWidget("editAttachment").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // The "refreshAfterAttachmentUpdate" callback is optional. When it is absent the click
        // does nothing here; when present it receives the attachment entity.
        if ((_FunctionTypes._void_P1_E0) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("refreshAfterAttachmentUpdate") != null) {
          ((_FunctionTypes._void_P1_E0) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("refreshAfterAttachmentUpdate")).invoke((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"));
        }
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // Access check paired with the edit action. It asks for UPDATE permission on "a" at event
      // time and does not read the update field set during rendering.
      public Boolean invoke() {
        return IssueAttachmentImpl.checkAccess((Entity) Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), OperationImpl.UPDATE.get());
      }

    }));
    // The delete link's event path ends here. No access function is passed, so deleteAttachment
    // makes its own check through the delete flag.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteAttachment")) {

      public void handle() {
        deleteAttachment();
      }
    });
  }


  /**
   * Supplies the executor that every transaction-wrapped method below reads from the executor
   * field.
   */
  protected void createExecutor() {

    // The wrapped methods compare this executor's session with the thread's session. When they
    // match, the method joins the running transaction instead of opening a new one.
    executor = new InheritTransactionExecutor();

  }

  /**
   * Both flags start false, so no edit or delete link appears and deleteAttachment refuses to act
   * until hasAccessToFileMenu has computed them.
   */
  protected void initTemplateProperties() {
    update = false;
    delete = false;
  }


  /**
   * Gives three flags a default. noActions is unboxed in hasAccessToFileMenu and outline is
   * unboxed in the span layout's class test, so a missing entry would throw NullPointerException
   * there. allowPreview is handed on to the thumbnail child.
   */
  protected void onEnter() {
    // Only a missing or null entry is replaced. An explicit true or false from the caller is kept.
    if (this.getTemplateParameters().get("noActions") == null) {
      this.getTemplateParameters().put("noActions", false);
    }
    if (this.getTemplateParameters().get("outline") == null) {
      this.getTemplateParameters().put("outline", false);
    }
    if (this.getTemplateParameters().get("allowPreview") == null) {
      this.getTemplateParameters().put("allowPreview", false);
    }
  }

  /**
   * Writes the markup into the builder context. Each increaseIndent is matched by a decreaseIndent
   * once the element it opened is closed, so the indentation stays balanced after this component
   * returns.
   */
  @SuppressWarnings({"OverlyLongMethod", "unchecked"})
  protected void renderTemplate(final Map<String, Object> __noname__, final TBuilderContext __jb_builder_context) {

    // The layout is chosen per request from the browser. Both branches write the same three
    // children and the same access-gated links, arranged in a table or in nested spans.
    if (((Attachment_HtmlTemplateComponent) __jb_builder_context.getCurrentTemplateComponent()).isTableLayout()) {
      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<table");
      __jb_builder_context.append(" class=\"attach-ie7\"");
      __jb_builder_context.append(" title=\"");
      // The title is HTML-escaped here because author and group names are user data placed inside
      // an attribute.
      __jb_builder_context.append(HtmlStringUtil.html(title));
      __jb_builder_context.append("\"");
      __jb_builder_context.append(">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<tr");
      __jb_builder_context.append(">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<td");
      __jb_builder_context.append(" class=\"attach-ie7-td\"");
      __jb_builder_context.append(">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      // The indent is written before the child builds, so the child's first line starts at the
      // current depth inside the cell.
      __jb_builder_context.appendIndent();
      {
        // Fresh parameter map for the thumbnail child, carrying the attachment and the
        // allowPreview flag that onEnter defaulted.
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));
        __jb_child_template_parameters.put("allowPreview", (Boolean) __jb_builder_context.getCurrentTemplateComponent().<Boolean>getTemplateParameters().get("allowPreview"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        // Child components are normally created under this component. The no-parent branch below
        // handles a builder context that has no current component.
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "at";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          // A child kept from the previous render under the name "at" is reused and only gets new
          // parameters, so its state survives re-rendering. Otherwise a new child is created under
          // this parent.
          if (__jb_child_template_component == null) {
            //template-component call
            __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          } else {
            // A reused child must receive the new map, or it would render the previous
            // attachment's data.
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          }
        } else {
          // Without a parent the child is built standalone, so its parameters have to be set after
          // construction.
          __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent();
          __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
        }
        // The reference name is set to the same string as the template name, in both branches.
        __jb_child_template_component.setRefName("at");

        // Registers the child under its template name, the same key that
        // getOldChildTemplateComponent was queried with above. This is what lets the next render
        // find it again.
        TemplateComponent __jb_self = __jb_builder_context.getCurrentTemplateComponent();
        if (__jb_self != null) {
          __jb_self.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        }
        // Renders the child's markup at this point in the output, inside the first cell.
        TemplateComponent.buildTemplateComponent(__jb_child_template_component, __jb_builder_context);
      }
      // Ends the child's output line and unindents before the cell is closed.
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</td>");
      __jb_builder_context.appendNewLine();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<td");
      __jb_builder_context.append(" class=\"attach-ie7-td\"");
      __jb_builder_context.append(">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<div class=\"attach-info-ie7\">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<span class=\"attach-name\">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<a");
      __jb_builder_context.append(" cn=\"");
      __jb_builder_context.append(__jb_builder_context.getCurrentTemplateComponent().getRefPath("attach"));
      __jb_builder_context.append("\"");
      // Called while the start tag is still open, so whatever it appends lands inside the <a> tag
      // next to cn and id.
      HtmlComponentUtil.addTemplateParamAttributes(__jb_builder_context);
      __jb_builder_context.append(" id=\"");
      // The id comes from the labeled input name "attach" and passes through checkId before it is
      // escaped.
      __jb_builder_context.append(HtmlStringUtil.html(__jb_builder_context.checkId("id", __jb_builder_context.getCurrentTemplateComponent().getFullLabeledInputName("attach"))));
      __jb_builder_context.append("\"");
      __jb_builder_context.append(" class=\"");
      // Image files get the extra class "show-img-attach". The attribute always ends with "
      // attach-lnk": an image yields "show-img-attach attach-lnk", and any other file yields "
      // attach-lnk".
      if (((PersistentFileImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "PersistentFile")).isImage((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"))) {
        __jb_builder_context.append("show-img-attach");
      }

      __jb_builder_context.append(" attach-lnk\"");
      __jb_builder_context.append(" target=\"_blank\" href=\"");
      // The link target comes from FilePreviewFactory.getHref and is escaped for the attribute.
      // target="_blank" opens it in a new window or tab.
      __jb_builder_context.append(HtmlStringUtil.html(FilePreviewFactory.getHref((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"))));
      __jb_builder_context.append("\">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      {
        // The permitted-group icon needs only the attachment. It is rendered inside the link,
        // ahead of the file name.
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "PermittedGroupIcon";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component == null) {
            //template-component call
            __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          } else {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          }
        } else {
          __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent();
          __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
        }
        __jb_child_template_component.setRefName("PermittedGroupIcon");

        TemplateComponent __jb_self = __jb_builder_context.getCurrentTemplateComponent();
        if (__jb_self != null) {
          __jb_self.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        }
        TemplateComponent.buildTemplateComponent(__jb_child_template_component, __jb_builder_context);
      }
      __jb_builder_context.appendIndent();
      // The attachment name, escaped, is the visible link text.
      __jb_builder_context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "name", String.class, null)));
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</a>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</span>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</div>");
      __jb_builder_context.appendNewLine();

      // Second block of the cell. It holds the file size, rendered by a child component.
      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<div");
      __jb_builder_context.append(" class=\"attach-ie7-size\"");
      __jb_builder_context.append(">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      // The indent is written before the FileSize child builds, so its output starts at the
      // current depth inside this div.
      __jb_builder_context.appendIndent();
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // Size is read with null as the fallback value, so FileSize may receive null.
        __jb_child_template_parameters.put("size", PrimitiveAssociationSemantics.<Long>get((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "size", Long.class, null));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "FileSize";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component == null) {
            //template-component call
            __jb_child_template_component = new FileSize_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          } else {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          }
        } else {
          __jb_child_template_component = new FileSize_HtmlTemplateComponent();
          __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
        }
        __jb_child_template_component.setRefName("FileSize");

        TemplateComponent __jb_self = __jb_builder_context.getCurrentTemplateComponent();
        if (__jb_self != null) {
          __jb_self.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        }
        TemplateComponent.buildTemplateComponent(__jb_child_template_component, __jb_builder_context);
      }
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</div>");
      __jb_builder_context.appendNewLine();

      // This call both decides whether the control block appears and sets update and delete. It
      // must therefore come before the two flag tests below. When it returns false, both flags
      // keep their earlier values.
      if (((Attachment_HtmlTemplateComponent) __jb_builder_context.getCurrentTemplateComponent()).hasAccessToFileMenu()) {

        __jb_builder_context.appendIndent();
        __jb_builder_context.append("<div");
        __jb_builder_context.append(">");
        __jb_builder_context.appendNewLine();
        __jb_builder_context.increaseIndent();

        // Here update holds the value just assigned by hasAccessToFileMenu, not the false left by
        // initTemplateProperties.
        if (update) {

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("<a");
          __jb_builder_context.append(" cn=\"");
          __jb_builder_context.append(__jb_builder_context.getCurrentTemplateComponent().getRefPath("editAttachment"));
          __jb_builder_context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__jb_builder_context);
          __jb_builder_context.append(" id=\"");
          __jb_builder_context.append(HtmlStringUtil.html(__jb_builder_context.checkId("id", __jb_builder_context.getCurrentTemplateComponent().getFullLabeledInputName("editAttachment"))));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" title=\"");
          __jb_builder_context.append(HtmlStringUtil.html("Edit attachment"));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" class=\"attach-edit\"");
          // The href does nothing when followed. The click reaches the "editAttachment" handler
          // through the cn reference path written above.
          __jb_builder_context.append(" href=\"javascript:void(0)\">");
          __jb_builder_context.appendNewLine();
          __jb_builder_context.increaseIndent();

          // The link has no text content. Only its class and title identify it.
          __jb_builder_context.appendIndent();
          __jb_builder_context.appendNewLine();
          __jb_builder_context.decreaseIndent();

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("</a>");
          __jb_builder_context.appendNewLine();
        }

        // Delete link with reference path "deleteAttachment". In this table layout it carries no
        // name attribute, unlike the span layout's delete link.
        if (delete) {

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("<a");
          __jb_builder_context.append(" cn=\"");
          __jb_builder_context.append(__jb_builder_context.getCurrentTemplateComponent().getRefPath("deleteAttachment"));
          __jb_builder_context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__jb_builder_context);
          __jb_builder_context.append(" id=\"");
          __jb_builder_context.append(HtmlStringUtil.html(__jb_builder_context.checkId("id", __jb_builder_context.getCurrentTemplateComponent().getFullLabeledInputName("deleteAttachment"))));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" title=\"");
          __jb_builder_context.append(HtmlStringUtil.html("Delete attachment"));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" class=\"attach-delete\"");
          __jb_builder_context.append(" href=\"javascript:void(0)\">");
          __jb_builder_context.appendNewLine();
          __jb_builder_context.increaseIndent();

          __jb_builder_context.appendIndent();
          __jb_builder_context.appendNewLine();
          __jb_builder_context.decreaseIndent();

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("</a>");
          __jb_builder_context.appendNewLine();
        }

        __jb_builder_context.decreaseIndent();

        __jb_builder_context.appendIndent();
        __jb_builder_context.append("</div>");
        __jb_builder_context.appendNewLine();
      }

      // Closes the cell, row and table in reverse order of opening. Each decreaseIndent undoes one
      // increaseIndent from the start of the branch.
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</td>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</tr>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</table>");
      __jb_builder_context.appendNewLine();

    } else {

      // Span layout. The class string is built in pieces so that "outline" can be added before the
      // closing quote.
      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<span class=\"attach ");
      // Unboxes outline, which relies on onEnter having replaced a null. The outcome is either
      // "attach outline" or "attach " as the class.
      if ((Boolean) __jb_builder_context.getCurrentTemplateComponent().<Boolean>getTemplateParameters().get("outline")) {
        __jb_builder_context.append("outline");
      }

      __jb_builder_context.append("\" title=\"");
      __jb_builder_context.append(HtmlStringUtil.html(title));
      __jb_builder_context.append("\">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      {
        // The same thumbnail child, under the same name "at" as in the table branch. A child
        // stored by an earlier render is therefore reused whichever layout ran before.
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));
        __jb_child_template_parameters.put("allowPreview", (Boolean) __jb_builder_context.getCurrentTemplateComponent().<Boolean>getTemplateParameters().get("allowPreview"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "at";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component == null) {
            //template-component call
            __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          } else {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          }
        } else {
          __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent();
          __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
        }
        __jb_child_template_component.setRefName("at");

        TemplateComponent __jb_self = __jb_builder_context.getCurrentTemplateComponent();
        if (__jb_self != null) {
          __jb_self.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        }
        TemplateComponent.buildTemplateComponent(__jb_child_template_component, __jb_builder_context);
      }
      // In this layout the control block comes before the info span and uses the "attach-controls"
      // class. Its flags are set by the same call as in the table layout.
      if (((Attachment_HtmlTemplateComponent) __jb_builder_context.getCurrentTemplateComponent()).hasAccessToFileMenu()) {

        __jb_builder_context.appendIndent();
        __jb_builder_context.append("<div");
        __jb_builder_context.append(" class=\"attach-controls\"");
        __jb_builder_context.append(">");
        __jb_builder_context.appendNewLine();
        __jb_builder_context.increaseIndent();

        // Reads the update flag that the access check on the line above has just set.
        if (update) {

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("<a");
          __jb_builder_context.append(" cn=\"");
          __jb_builder_context.append(__jb_builder_context.getCurrentTemplateComponent().getRefPath("editAttachment"));
          __jb_builder_context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__jb_builder_context);
          __jb_builder_context.append(" id=\"");
          // Id derived from the labeled name "editAttachment", as in the table layout.
          __jb_builder_context.append(HtmlStringUtil.html(__jb_builder_context.checkId("id", __jb_builder_context.getCurrentTemplateComponent().getFullLabeledInputName("editAttachment"))));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" title=\"");
          __jb_builder_context.append(HtmlStringUtil.html("Edit attachment"));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" class=\"attach-edit\"");
          __jb_builder_context.append(" href=\"javascript:void(0)\">");
          __jb_builder_context.appendNewLine();
          __jb_builder_context.increaseIndent();

          __jb_builder_context.appendIndent();
          __jb_builder_context.appendNewLine();
          __jb_builder_context.decreaseIndent();

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("</a>");
          __jb_builder_context.appendNewLine();
        }

        // Reads the delete flag set by the same access check. deleteAttachment acts only while
        // this flag is true.
        if (delete) {

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("<a");
          __jb_builder_context.append(" cn=\"");
          __jb_builder_context.append(__jb_builder_context.getCurrentTemplateComponent().getRefPath("deleteAttachment"));
          __jb_builder_context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__jb_builder_context);
          __jb_builder_context.append(" id=\"");
          __jb_builder_context.append(HtmlStringUtil.html(__jb_builder_context.checkId("id", __jb_builder_context.getCurrentTemplateComponent().getFullLabeledInputName("deleteAttachment"))));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" title=\"");
          __jb_builder_context.append(HtmlStringUtil.html("Delete attachment"));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" class=\"attach-delete\"");
          // Only this layout's delete link carries the attachment name, escaped, as a name
          // attribute.
          __jb_builder_context.append(" name=\"");
          __jb_builder_context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "name", String.class, null)));
          __jb_builder_context.append("\"");
          __jb_builder_context.append(" href=\"javascript:void(0)\">");
          __jb_builder_context.appendNewLine();
          __jb_builder_context.increaseIndent();

          __jb_builder_context.appendIndent();
          __jb_builder_context.appendNewLine();
          __jb_builder_context.decreaseIndent();

          __jb_builder_context.appendIndent();
          __jb_builder_context.append("</a>");
          __jb_builder_context.appendNewLine();
        }

        __jb_builder_context.decreaseIndent();

        __jb_builder_context.appendIndent();
        __jb_builder_context.append("</div>");
        __jb_builder_context.appendNewLine();
      }

      // Info block: the linked name, then the file size.
      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<span class=\"attach-info\">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<span class=\"attach-name\">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("<a");
      __jb_builder_context.append(" cn=\"");
      __jb_builder_context.append(__jb_builder_context.getCurrentTemplateComponent().getRefPath("attach"));
      __jb_builder_context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__jb_builder_context);
      __jb_builder_context.append(" id=\"");
      __jb_builder_context.append(HtmlStringUtil.html(__jb_builder_context.checkId("id", __jb_builder_context.getCurrentTemplateComponent().getFullLabeledInputName("attach"))));
      __jb_builder_context.append("\"");
      __jb_builder_context.append(" class=\"");
      // Same class rule as in the table layout: image files get "show-img-attach" ahead of "
      // attach-lnk".
      if (((PersistentFileImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "PersistentFile")).isImage((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"))) {
        __jb_builder_context.append("show-img-attach");
      }

      __jb_builder_context.append(" attach-lnk\"");
      __jb_builder_context.append(" target=\"_blank\" href=\"");
      // Preview link from FilePreviewFactory.getHref, escaped and opened in a new window or tab.
      __jb_builder_context.append(HtmlStringUtil.html(FilePreviewFactory.getHref((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"))));
      __jb_builder_context.append("\">");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.increaseIndent();

      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // The icon child gets only the attachment, the same parameters as in the table layout.
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "PermittedGroupIcon";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component == null) {
            //template-component call
            __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          } else {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          }
        } else {
          __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent();
          __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
        }
        __jb_child_template_component.setRefName("PermittedGroupIcon");

        TemplateComponent __jb_self = __jb_builder_context.getCurrentTemplateComponent();
        if (__jb_self != null) {
          __jb_self.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        }
        TemplateComponent.buildTemplateComponent(__jb_child_template_component, __jb_builder_context);
      }
      // Escaped attachment name as link text, followed inside the link by a span that holds a
      // non-breaking space.
      __jb_builder_context.appendIndent();
      __jb_builder_context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "name", String.class, null)));
      __jb_builder_context.appendNewLine();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("");
      __jb_builder_context.appendNewLine();

      __jb_builder_context.appendIndent();
      // The span with class "light" holds a non-breaking space and sits inside the link, so it is
      // part of the clickable text.
      __jb_builder_context.append("<span class=\"light\">&nbsp;</span>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</a>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</span>");
      __jb_builder_context.appendNewLine();

      __jb_builder_context.appendIndent();
      // The size span opens and closes on one line around the FileSize output, with no indent or
      // line break.
      __jb_builder_context.append("<span class=\"attach-size\">");
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // Size is read with null as the fallback value, as in the table layout.
        __jb_child_template_parameters.put("size", PrimitiveAssociationSemantics.<Long>get((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "size", Long.class, null));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "FileSize";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component == null) {
            //template-component call
            __jb_child_template_component = new FileSize_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          } else {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          }
        } else {
          __jb_child_template_component = new FileSize_HtmlTemplateComponent();
          __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
        }
        __jb_child_template_component.setRefName("FileSize");

        TemplateComponent __jb_self = __jb_builder_context.getCurrentTemplateComponent();
        if (__jb_self != null) {
          __jb_self.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        }
        TemplateComponent.buildTemplateComponent(__jb_child_template_component, __jb_builder_context);
      }
      // Closes the size span. The two closings that follow end the info span and then the outer
      // attach span.
      __jb_builder_context.append("</span>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</span>");
      __jb_builder_context.appendNewLine();
      __jb_builder_context.decreaseIndent();

      __jb_builder_context.appendIndent();
      __jb_builder_context.append("</span>");
      __jb_builder_context.appendNewLine();

    }
  }

  /**
   * Builds the same child components as renderTemplate, in the same order and under the same
   * names, without writing any markup. The parameters match, so a later render reuses these
   * children. The branch test calls isTableLayout again, so it follows the same choice as the
   * render for the same browser.
   */
  protected void doBuildComponentTree(final Map<String, Object> __noname__, final TBuilderContext __jb_builder_context) {

    // Both branches below create identical children with identical parameters. The split only
    // mirrors renderTemplate.
    if (((Attachment_HtmlTemplateComponent) __jb_builder_context.getCurrentTemplateComponent()).isTableLayout()) {
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // The thumbnail gets the same attachment and allowPreview values that renderTemplate
        // passes.
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));
        __jb_child_template_parameters.put("allowPreview", (Boolean) __jb_builder_context.getCurrentTemplateComponent().<Boolean>getTemplateParameters().get("allowPreview"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "at";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          // The test runs in the opposite order from renderTemplate, with the same effect: a
          // reused child gets new parameters, and otherwise a new one is created.
          if (__jb_child_template_component != null) {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          } else {
            //template-component call
            __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          }
          // Registration happens only when there is a parent, and always under the child's
          // template name.
          __jb_parent_template_component.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        } else {
          // With no parent the child is created standalone and its parameters are given to the
          // constructor.
          __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent(__jb_child_template_parameters);
        }
        // Recurses so the child builds its own subtree. No output is written.
        TemplateComponent.buildComponentTree(__jb_child_template_component, __jb_builder_context);
      }
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // The icon child needs only the attachment here too.
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "PermittedGroupIcon";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component != null) {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          } else {
            //template-component call
            __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          }
          // Registered under "PermittedGroupIcon", the key looked up on the next pass.
          __jb_parent_template_component.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        } else {
          __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent(__jb_child_template_parameters);
        }
        TemplateComponent.buildComponentTree(__jb_child_template_component, __jb_builder_context);
      }
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // Size read again from the entity with null as the fallback, matching what renderTemplate
        // passes to FileSize.
        __jb_child_template_parameters.put("size", PrimitiveAssociationSemantics.<Long>get((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "size", Long.class, null));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "FileSize";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component != null) {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          } else {
            //template-component call
            __jb_child_template_component = new FileSize_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          }
          // Registered under "FileSize" so renderTemplate finds this instance through
          // getOldChildTemplateComponent.
          __jb_parent_template_component.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        } else {
          __jb_child_template_component = new FileSize_HtmlTemplateComponent(__jb_child_template_parameters);
        }
        TemplateComponent.buildComponentTree(__jb_child_template_component, __jb_builder_context);
      }
    } else {
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // Same thumbnail parameters as the table branch.
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));
        __jb_child_template_parameters.put("allowPreview", (Boolean) __jb_builder_context.getCurrentTemplateComponent().<Boolean>getTemplateParameters().get("allowPreview"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "at";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component != null) {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          } else {
            //template-component call
            __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          }
          // Registers the thumbnail under "at" for reuse.
          __jb_parent_template_component.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        } else {
          __jb_child_template_component = new AttachmentThumbnail_HtmlTemplateComponent(__jb_child_template_parameters);
        }
        TemplateComponent.buildComponentTree(__jb_child_template_component, __jb_builder_context);
      }
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // Same icon parameters as the table branch.
        __jb_child_template_parameters.put("attachment", (Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "PermittedGroupIcon";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component != null) {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          } else {
            //template-component call
            __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          }
          __jb_parent_template_component.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        } else {
          __jb_child_template_component = new PermittedGroupIcon_HtmlTemplateComponent(__jb_child_template_parameters);
        }
        TemplateComponent.buildComponentTree(__jb_child_template_component, __jb_builder_context);
      }
      {
        Map<String, Object> __jb_child_template_parameters = new StringHashMap();
        // Same size parameter as the table branch.
        __jb_child_template_parameters.put("size", PrimitiveAssociationSemantics.<Long>get((Entity) __jb_builder_context.getCurrentTemplateComponent().<Entity>getTemplateParameters().get("a"), "size", Long.class, null));

        TemplateComponent __jb_parent_template_component = __jb_builder_context.getCurrentTemplateComponent();
        TemplateComponent __jb_child_template_component;
        if (__jb_parent_template_component != null) {

          String __jb_child_template_name = "FileSize";
// tempate-component calls

          __jb_child_template_component = __jb_builder_context.getOldChildTemplateComponent(__jb_child_template_name);
          if (__jb_child_template_component != null) {
            __jb_child_template_component.setTemplateParameters(__jb_child_template_parameters);
          } else {
            //template-component call
            __jb_child_template_component = new FileSize_HtmlTemplateComponent(__jb_parent_template_component, __jb_child_template_name, __jb_child_template_parameters);
          }
          __jb_parent_template_component.addChildTemplateComponent(__jb_child_template_component.getTemplateName(), __jb_child_template_component);
        } else {
          __jb_child_template_component = new FileSize_HtmlTemplateComponent(__jb_child_template_parameters);
        }
        TemplateComponent.buildComponentTree(__jb_child_template_component, __jb_builder_context);
      }
    }
  }

  /**
   * Decides whether the edit/delete control block is shown and, as a side effect, stores the two
   * permissions in update and delete for the renderer and for deleteAttachment.
   */
  public boolean hasAccessToFileMenu() {
    ITransactionExecutor __jb_exec = executor;
    TransientStoreSession __jb_tran = __jb_exec.getThreadSession();
    boolean __jb_use_exec;
    // The method joins the thread's transaction only when that session is the executor's own
    // session. Otherwise prolog opens a new one, and this call owns it until the epilog.
    if (__jb_tran == null || __jb_tran != __jb_exec.getSession()) {
      __jb_tran = __jb_exec.prolog();
      __jb_use_exec = true;
    } else {
      __jb_use_exec = false;
    }
    try {
      // start runs only for a transaction this call opened. A joined transaction is left as it is.
      if (__jb_use_exec) {
        __jb_exec.start();
      }
      // `|` binds tighter than `&&`, so the expression means !noActions && !temporary &&
      // (checkUpdate | checkDelete). The non-short-circuit `|` runs both checks, so both flags are
      // assigned. When noActions is true or the issue is temporary, neither check runs and the
      // flags keep earlier values. Example: update allowed, delete denied gives update=true,
      // delete=false and a return of true, so only the edit link is written.
      return !((Boolean) getTemplateParameters().get("noActions")) && !((TransientEntity) (Entity) getTemplateParameters().get("issue")).isTemporary() && (update = IssueAttachmentImpl.checkAccess((Entity) getTemplateParameters().get("a"), OperationImpl.UPDATE.get())) | (delete = IssueAttachmentImpl.checkAccess((Entity) getTemplateParameters().get("a"), OperationImpl.DELETE.get()));
    } catch (Throwable ex) {
      if (__jb_use_exec) {
        __jb_exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // The epilog runs in finally, so a transaction this call opened is closed after a normal
      // return and after an exception alike.
      if (__jb_use_exec) {
        __jb_exec.epilog(__jb_tran);
      }
    }
  }


  /**
   * Removes attachment "a" when its delete link fires. It refreshes the parent component and then
   * reports through an optional callback whether the issue has any attachments left.
   */
  public void deleteAttachment() {
    ITransactionExecutor __jb_exec = executor;
    TransientStoreSession __jb_tran = __jb_exec.getThreadSession();
    boolean __jb_use_exec;
    // Same join-or-open rule as hasAccessToFileMenu.
    if (__jb_tran == null || __jb_tran != __jb_exec.getSession()) {
      __jb_tran = __jb_exec.prolog();
      __jb_use_exec = true;
    } else {
      __jb_use_exec = false;
    }
    try {
      if (__jb_use_exec) {
        __jb_exec.start();
      }
      // Inside a long transaction the method returns at once and changes nothing.
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      // The delete flag comes from the last render's access check. It stays false if that check
      // never ran or denied permission, and then nothing is removed.
      if (!(delete)) {
        return;
      }
      // When a draft comment is supplied, the attachment is removed from that draft. Otherwise it
      // is removed from the issue itself.
      if ((CommentWrapper) getTemplateParameters().get("draftComment") != null) {
        ((CommentWrapper) getTemplateParameters().get("draftComment")).removeAttachment((Entity) getTemplateParameters().get("a"));
      } else {
        ((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).removeAttachment((Entity) getTemplateParameters().get("a"), (Entity) getTemplateParameters().get("issue"));
      }
      // Asks the parent component to re-render, so the attachment list is redrawn after the
      // removal.
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      // The optional "attachmentDeleted" callback gets true when the issue has no attachments
      // left. Example: deleting the only attachment passes true, and deleting one of three passes
      // false.
      if ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("attachmentDeleted") != null) {
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("attachmentDeleted")).invoke(!((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity) getTemplateParameters().get("issue")));
      }
    } catch (Throwable ex) {
      // Failure handling is the same as in hasAccessToFileMenu.
      if (__jb_use_exec) {
        __jb_exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (__jb_use_exec) {
        __jb_exec.epilog(__jb_tran);
      }
    }
  }

  /**
   * Returns true only for Internet Explorer reporting version 7 or lower. That answer selects the
   * table layout in both renderTemplate and doBuildComponentTree.
   */
  private boolean isTableLayout() {
    ITransactionExecutor __jb_exec = executor;
    TransientStoreSession __jb_tran = __jb_exec.getThreadSession();
    boolean __jb_use_exec;
    // Same join-or-open rule as the other wrapped methods.
    if (__jb_tran == null || __jb_tran != __jb_exec.getSession()) {
      __jb_tran = __jb_exec.prolog();
      __jb_use_exec = true;
    } else {
      __jb_use_exec = false;
    }
    try {
      if (__jb_use_exec) {
        __jb_exec.start();
      }
      // Starts false, so any failure below falls back to the span layout.
      boolean ie7 = false;
      try {
        // The version string is parsed as a float. Example: "6.0" gives 6.0 ≤ 7.0, so true; "8.0"
        // gives false. Another browser gives false without the version being parsed, because `&&`
        // stops first.
        ie7 = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER && Float.parseFloat(UserAgentUtil.getKnownBrowserVersion()) <= 7.0F;
      } catch (Exception ex) {
        // A version that cannot be parsed, or any other exception from the browser lookup, is
        // logged at error level when that level is enabled and otherwise ignored.
        if (log.isErrorEnabled()) {
          log.error("Error occured", ex);
        }
      }
      // The result reaches the caller through the transaction's finally block. An executor failure
      // takes the outer catch instead.
      return ie7;
    } catch (Throwable ex) {
      if (__jb_use_exec) {
        __jb_exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (__jb_use_exec) {
        __jb_exec.epilog(__jb_tran);
      }
    }
  }

  /**
   * Builds "name x width x height" from the attachment's name and the dimension that FileMeta
   * counts. Example: "a.png" at 640 by 480 gives "a.pngx640.0x480.0", since Double.toString keeps
   * the ".0".
   */
  private String getDimentioins(Entity attachment) {
    ITransactionExecutor __jb_exec = executor;
    TransientStoreSession __jb_tran = __jb_exec.getThreadSession();
    boolean __jb_use_exec;
    // Same join-or-open rule as the other wrapped methods.
    if (__jb_tran == null || __jb_tran != __jb_exec.getSession()) {
      __jb_tran = __jb_exec.prolog();
      __jb_use_exec = true;
    } else {
      __jb_use_exec = false;
    }
    try {
      if (__jb_use_exec) {
        __jb_exec.start();
      }
      // The name comes first, followed directly by "x", without spaces.
      StringBuilder sb = new StringBuilder(PrimitiveAssociationSemantics.<String>get(attachment, "name", String.class, null)).append("x");
      // Dimension is measured from the attachment itself by FileMeta.countDimension.
      Dimension dimension = FileMeta.countDimension(attachment);
      // getWidth returns a double, so the width is printed with a decimal part, for example
      // "640.0".
      sb.append(Double.toString(dimension.getWidth()));
      sb.append("x");
      // The height is appended after a second "x", and the finished string is returned.
      return sb.append(Double.toString(dimension.getHeight())).toString();
    } catch (Throwable ex) {
      if (__jb_use_exec) {
        __jb_exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (__jb_use_exec) {
        __jb_exec.epilog(__jb_tran);
      }
    }
  }

}
