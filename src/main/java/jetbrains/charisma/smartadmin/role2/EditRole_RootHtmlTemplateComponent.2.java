package jetbrains.charisma.smartadmin.role2;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Renders the role editor panel: a breadcrumb, a name input and a description textarea bound to
 * the role entity in template parameter "r", three fieldsets of Permission rows for that role, and
 * Create/Save, Clear and Cancel buttons. "r" is cast to Entity wherever it is read, so a parameter
 * of any other type fails with ClassCastException.
 */
public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Writes the whole panel into $b in document order. Child components are built in place, so the
   * order of the blocks below is the order of the emitted markup.
   */
  @Override
  protected void renderTemplate(Map<String, Object> $ctxt, TBuilderContext $b) {

    // The "id" request parameter is used when present. Otherwise the second argument, the panel's
    // full labeled name, is the fallback.
    String id = ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel"));
    // This is set before the hidden check because tryRenderHidden may return early, and the
    // refresh id must be in place on both paths.
    setRefreshElementId(id);
    // When this returns true, the panel has been emitted in hidden form and none of the markup
    // below is written.
    if (tryRenderHidden($ctxt, $b, id)) {
      return;
    }

    $b.appendIndent();
    $b.append("<div");
    $b.append(" cn=\"");
    // cn carries the ref path for "editRolePanel". Each element below pairs its cn with an id
    // derived from the same name, so renaming one requires renaming the other.
    $b.append($b.getCurrentTemplateComponent().getRefPath("editRolePanel"));
    $b.append("\"");
    // Adds the current component's template-parameter attributes to this tag. It is called for
    // each element that carries a cn.
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    // Uses the same parameter and fallback as the refresh id above, passed through checkId and
    // HTML-escaped. A refresh finds this div as long as checkId leaves the value unchanged.
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel"))));
    $b.append("\"");
    $b.append(" class=\"jt-panel\"");
    $b.append(">");
    $b.appendNewLine();
    // Each increaseIndent is undone by a decreaseIndent before the matching closing tag. The pairs
    // only affect whitespace in the output, but an unmatched one shifts every later line.
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-panel-title\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    {
      Map<String, Object> $data = new StringHashMap();
      // Breadcrumb data is a list of string arrays, each a label with an optional URI. For a role
      // named "Developers" this is [["Roles", <Roles uri>], ["Developers"]]. The current role gets
      // no URI, and a role with no name is shown as "<no role>".
      $data.put("nav", ListSequence.fromListAndArray(new ArrayList<Object>(), new String[][]{new String[]{"Roles", UrlUtil.getHtmlTemplateUri("Roles", "")}, new String[]{(String) PrimitiveAssociationSemantics.get((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>")}}));
      // Child reuse: when a current component exists, the child from the previous render is looked
      // up by template name and given the fresh parameters. Only when none is found is a new child
      // constructed with this component as parent.
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "AdminBreadcrumb";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new AdminBreadcrumb_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        // Without a current component, the child is created detached and given the same
        // parameters. It is never registered below.
        $chCn = new AdminBreadcrumb_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      // The ref name is set on every path, for both a new and a reused child.
      $chCn.setRefName("AdminBreadcrumb");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          // Registration uses the child's template name, the same name the lookup above uses, so
          // the next render can find this child again.
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      // Renders the child into $b at this point, so its markup lands inside the panel title div.
      // This must run after the parameters and ref name are set.
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-bl-north\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<label");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleNameLabel"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleNameLabel"))));
    $b.append("\"");
    $b.append(" for=\"");
    // The label's "for" repeats the parameter-and-fallback lookup used for the input's id below,
    // but without checkId or escaping. Change both together, or the label will stop pointing at
    // the input.
    $b.append(ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleName")));
    $b.append("\">Name</label>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<input");
    $b.append(" name=\"");
    // The name attribute is the labeled input name passed through the post lookup. The bound value
    // below reads the post under this same name.
    $b.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleName"))));
    $b.append("\"");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleName"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleName"))));
    $b.append("\"");
    $b.append(" class=\"jt-input ");
    // The class id for this input is looked up by key at render time and appended after "jt-input"
    // in the same attribute.
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b1a0b0a0a0a0b0a0"));
    $b.append("\"");
    $b.append(" type=\"text\" value=\"");
    // The box shows the role's "name", or "<no role>" when the field has no value.
    // registerInputValue ties the shown value to the populator below, so a posted value can be
    // written back to the entity.
    $b.append(HtmlStringUtil.html($b.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider $b) {
        BoundValue<String> $bv = _bv;
        // This $b is the provider handed in when the value is populated, not the render-time
        // builder it shadows. "r" is read again from that provider's current component, so the
        // name is written to whatever entity that component holds at submit time.
        PrimitiveAssociationSemantics.set((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", $bv.<String>getParameterValue(String.class), String.class);
        // getId() is called on "r" without a check, so populating this input requires "r" to be
        // present. The binding pairs that entity's id with the "name" field.
        $bv.addFieldBinding(EntityFieldHandler.create(((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")).getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleName"), true), false)));
    $b.append("\"/>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<label");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleDescrLabel"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescrLabel"))));
    $b.append("\"");
    $b.append(" for=\"");
    // The same rule as for the name label applies: this must match the lookup used for the
    // textarea's id.
    $b.append(ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr")));
    $b.append("\">Description</label>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<textarea");
    $b.append(" name=\"");
    $b.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"))));
    $b.append("\"");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleDescr"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"))));
    $b.append("\"");
    $b.append(" class=\"jt-input ");
    // The textarea's class id is looked up the same way, under its own key.
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b1a0b0a0b0a0b0a0"));
    $b.append("\"");
    $b.append(">");
    // Unlike "name", the description is read with no fallback text. The escaped value becomes the
    // body of the textarea rather than a value attribute.
    $b.append(HtmlStringUtil.html($b.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.getBlobAsString((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "description"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider $b) {
        BoundValue<String> $bv = _bv;
        // Like the name populator, this reads "r" again at submit time. The description is stored
        // as a blob, so it is written with setBlob rather than the typed set used for "name".
        PrimitiveAssociationSemantics.setBlob((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "description", $bv.<String>getParameterValue(String.class));
        // As with "name", getId() requires "r" to be present when the form is submitted.
        $bv.addFieldBinding(EntityFieldHandler.create(((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")).getId(), "description"));
      }
    }), ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"), true), false)));
    $b.append("</textarea>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-bl-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-bl-west ");
    // The west column's class id is looked up by key, like the input class ids.
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0a0b1a0a"));
    $b.append("\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // Rows appear in the order of the blocks below. Moving a block moves its row within this
    // fieldset.
    $b.append("<h5 class=\"jt-fieldset-title\">Reporter Permissions</h5>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<fieldset class=\"jt-fieldset\"");
    // The same inline style is written on all three fieldsets.
    $b.append(" style=\"border: 0;background-color: transparent\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    {
      // Each permission row gets a fresh map holding its label text, the permission object and the
      // same role entity "r". Only the first two differ from row to row.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View issues (public fields only)");
      // get() is called on every render, so the permission object is fetched anew for each row
      // each time the panel is built.
      $data.put("p", PermissionImpl.READ_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        // Every permission row uses "Permission" for lookup, registration and ref name, so these
        // keys do not tell rows apart. Only the $data map and the order of the blocks distinguish
        // them.
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create new issue");
      $data.put("p", PermissionImpl.CREATE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Set relationships between issues");
      $data.put("p", PermissionImpl.LINK_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Attach files or screenshots to issues");
      $data.put("p", PermissionImpl.CREATE_ATTACHMENT_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Comment issues");
      $data.put("p", PermissionImpl.CREATE_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View issues comments");
      $data.put("p", PermissionImpl.READ_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit own comments");
      $data.put("p", PermissionImpl.UPDATE_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete own comments");
      $data.put("p", PermissionImpl.DELETE_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View own profile");
      $data.put("p", PermissionImpl.READ_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update own profile");
      $data.put("p", PermissionImpl.UPDATE_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</fieldset>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // This is the second fieldset in the west column. Its rows follow the same pattern as the
    // reporter rows above.
    $b.append("<h5 class=\"jt-fieldset-title\">Advanced Permissions</h5>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<fieldset class=\"jt-fieldset\"");
    $b.append(" style=\"border: 0;background-color: transparent\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View issue private fields");
      $data.put("p", PermissionImpl.PRIVATE_READ_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update issue's public fields");
      $data.put("p", PermissionImpl.UPDATE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update issue private fields");
      $data.put("p", PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete issues");
      $data.put("p", PermissionImpl.DELETE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View the list of users who have voted for an issue (available in full issue view)");
      $data.put("p", PermissionImpl.VIEW_VOTERS.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View the list of users who are watching an issue (available in full issue view)");
      $data.put("p", PermissionImpl.VIEW_WATCHERS.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Set another user as a watcher for an issue");
      $data.put("p", PermissionImpl.UPDATE_WATCHERS.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify files attached to issue and modify attachment visibility");
      $data.put("p", PermissionImpl.UPDATE_ATTACHMENT_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete files attached to issues");
      $data.put("p", PermissionImpl.DELETE_ATTACHMENT_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create tag or saved search");
      $data.put("p", PermissionImpl.CREATE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete own tag or saved search");
      $data.put("p", PermissionImpl.DELETE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Share own tag or saved search for other users");
      $data.put("p", PermissionImpl.SHARE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit own tag or saved search. Allows editing shared tag or saved search if user belongs to shared group.");
      $data.put("p", PermissionImpl.UPDATE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</fieldset>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-bl-center ");
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0b0b1a0a"));
    $b.append("\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // The center column holds the administrative group. Its rows follow the same pattern as those
    // in the west column.
    $b.append("<h5 class=\"jt-fieldset-title\">Administrative Permissions</h5>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<fieldset class=\"jt-fieldset\"");
    $b.append(" style=\"border: 0;background-color: transparent\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create new project");
      $data.put("p", PermissionImpl.CREATE_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View project properties");
      $data.put("p", PermissionImpl.READ_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit project properties");
      $data.put("p", PermissionImpl.UPDATE_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete project");
      $data.put("p", PermissionImpl.DELETE_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit comments posted by other users");
      $data.put("p", PermissionImpl.UPDATE_NOT_OWN_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete comments posted by other users");
      $data.put("p", PermissionImpl.DELETE_NOT_OWN_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View profile of any user");
      $data.put("p", PermissionImpl.READ_NOT_OWN_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create new user");
      $data.put("p", PermissionImpl.CREATE_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View the list of registered user accounts and their access rights");
      $data.put("p", PermissionImpl.READ_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify roles and group memberships for user accounts, ban and merge user accounts");
      $data.put("p", PermissionImpl.UPDATE_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update profile of any user. Allows editing and deleting any tag and saved search on user's profile page");
      $data.put("p", PermissionImpl.UPDATE_NOT_OWN_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete user accounts");
      $data.put("p", PermissionImpl.DELETE_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tCreate new user groups");
      $data.put("p", PermissionImpl.CREATE_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tView the list of user groups");
      $data.put("p", PermissionImpl.READ_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify properties of user groups");
      $data.put("p", PermissionImpl.UPDATE_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete user groups");
      $data.put("p", PermissionImpl.DELETE_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tCreate new role");
      $data.put("p", PermissionImpl.CREATE_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tView the list of roles");
      $data.put("p", PermissionImpl.READ_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify role properties");
      $data.put("p", PermissionImpl.UPDATE_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete role");
      $data.put("p", PermissionImpl.DELETE_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Manage low-level administrative actions like integrations with third-party services and database backup");
      $data.put("p", PermissionImpl.ADMIN_APP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</fieldset>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-bl-south ");
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0c1a0a"));
    $b.append("\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<button");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("saveRole"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("saveRole"))));
    $b.append("\"");
    $b.append(" class=\"jt-button\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    // The label depends on whether "r" has been stored yet: a new entity shows "Create" and a
    // stored one shows "Save". The button id and ref path are the same in both cases.
    if (EntityOperations.isNew(((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")))) {
      $b.appendIndent();
      $b.append("Create");
      $b.appendNewLine();
    } else {
      $b.appendIndent();
      $b.append("Save");
      $b.appendNewLine();
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</button>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<button");
    $b.append(" cn=\"");
    // Clear and Cancel only emit markup with their own ref paths and ids. Nothing here reads or
    // changes "r".
    $b.append($b.getCurrentTemplateComponent().getRefPath("clearRole"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("clearRole"))));
    $b.append("\"");
    $b.append(" class=\"jt-button\"");
    $b.append(">Clear</button>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<button");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("cancelRole"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("cancelRole"))));
    $b.append("\"");
    $b.append(" class=\"jt-button\"");
    $b.append(">Cancel</button>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    // Closes the outer panel div opened at the top. Every div opened in between has been closed
    // before this point.
    $b.append("</div>");
    $b.appendNewLine();
  }
}
