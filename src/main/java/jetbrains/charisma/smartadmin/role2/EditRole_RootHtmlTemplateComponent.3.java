package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Map;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for editing one role. Its children are an AdminBreadcrumb and one Permission
 * row per permission. clearAll strips all permissions from the role. When an action is being
 * handled, the role and a name are read back from the action parameters.
 */
public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent currentTemplateComponent;
    // Each child gets a new map of its own, so replacing one child's parameters never changes
    // another's.
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    // The breadcrumb gets two entries. The first is the label "Roles" with the URI of the "Roles"
    // template and an empty second argument. The second is a one-element array holding only the
    // role's name, so it carries no URI. "<no role>" is passed as the fallback text for the name.
    // The role is taken from this component's "r" parameter.
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{"Roles", UrlUtil.getHtmlTemplateUri("Roles", "")}, new String[]{(String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>")}}));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // With no current template component, the child is built standalone and is not registered
    // anywhere. Otherwise an existing child of the same template name is reused with fresh
    // parameters, or a new one is created with the current component as its parent.
    if (currentTemplateComponent == null) {
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    } else {
      String templateName = "AdminBreadcrumb";
      // Reusing the previous child keeps the component instance across rebuilds; only its
      // parameter map is replaced on the next line.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters);
      }
      // Registration uses the child's own template name, not the local templateName. A reused
      // child keeps the name it was created with.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's subtree is built in every branch, including the standalone one, so its
    // parameters must be complete before this call.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // From here on each block follows the same shape: a fresh map with "description", "p" and "r",
    // then the reuse-or-create steps under the name "Permission".
    final Map<String, Object> childTemplateParameters_1 = new StringHashMap();
    // The description is the text shown for this row. It is passed as-is, so any leading or
    // trailing characters are kept.
    childTemplateParameters_1.put("description", "View issues (public fields only)");
    // "p" holds the permission entity this row stands for, obtained fresh from PermissionImpl on
    // each build.
    childTemplateParameters_1.put("p", PermissionImpl.READ_ISSUE.get());
    // "r" is the same role entity for every row, read again from this component's parameters
    // rather than cached in a local.
    childTemplateParameters_1.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    // The current component is fetched again before each child instead of being kept from the
    // first block.
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_1);
    } else {
      // Every permission row below registers under the same name "Permission". The rows differ
      // only in the parameter map set on them, and they are added in the order of these blocks, so
      // moving a block moves its row.
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_1);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_1);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_2 = new StringHashMap();

    childTemplateParameters_2.put("description", "Create new issue");
    childTemplateParameters_2.put("p", PermissionImpl.CREATE_ISSUE.get());
    childTemplateParameters_2.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_2);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_2);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_2);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_3 = new StringHashMap();

    childTemplateParameters_3.put("description", "Set relationships between issues");
    childTemplateParameters_3.put("p", PermissionImpl.LINK_ISSUE.get());
    childTemplateParameters_3.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_3);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_3);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_3);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_4 = new StringHashMap();

    childTemplateParameters_4.put("description", "Attach files or screenshots to issues");
    childTemplateParameters_4.put("p", PermissionImpl.CREATE_ATTACHMENT_ISSUE.get());
    childTemplateParameters_4.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_4);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_4);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_4);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_5 = new StringHashMap();

    childTemplateParameters_5.put("description", "Comment issues");
    childTemplateParameters_5.put("p", PermissionImpl.CREATE_COMMENT.get());
    childTemplateParameters_5.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_5);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_5);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_5);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_6 = new StringHashMap();

    childTemplateParameters_6.put("description", "View issues comments");
    childTemplateParameters_6.put("p", PermissionImpl.READ_COMMENT.get());
    childTemplateParameters_6.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_6);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_6);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_6);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_7 = new StringHashMap();

    childTemplateParameters_7.put("description", "Edit own comments");
    childTemplateParameters_7.put("p", PermissionImpl.UPDATE_COMMENT.get());
    childTemplateParameters_7.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_7);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_7);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_7);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_8 = new StringHashMap();

    childTemplateParameters_8.put("description", "Delete own comments");
    childTemplateParameters_8.put("p", PermissionImpl.DELETE_COMMENT.get());
    childTemplateParameters_8.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_8);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_8);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_8);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_9 = new StringHashMap();

    childTemplateParameters_9.put("description", "View own profile");
    childTemplateParameters_9.put("p", PermissionImpl.READ_PROFILE.get());
    childTemplateParameters_9.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_9);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_9);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_9);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_10 = new StringHashMap();

    childTemplateParameters_10.put("description", "Update own profile");
    childTemplateParameters_10.put("p", PermissionImpl.UPDATE_PROFILE.get());
    childTemplateParameters_10.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_10);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_10);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_10);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_11 = new StringHashMap();

    childTemplateParameters_11.put("description", "View issue private fields");
    childTemplateParameters_11.put("p", PermissionImpl.PRIVATE_READ_ISSUE.get());
    childTemplateParameters_11.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_11);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_11);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_11);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_12 = new StringHashMap();

    childTemplateParameters_12.put("description", "Update issue's public fields");
    childTemplateParameters_12.put("p", PermissionImpl.UPDATE_ISSUE.get());
    childTemplateParameters_12.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_12);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_12);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_12);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_13 = new StringHashMap();

    childTemplateParameters_13.put("description", "Update issue private fields");
    childTemplateParameters_13.put("p", PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
    childTemplateParameters_13.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_13);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_13);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_13);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_14 = new StringHashMap();

    childTemplateParameters_14.put("description", "Delete issues");
    childTemplateParameters_14.put("p", PermissionImpl.DELETE_ISSUE.get());
    childTemplateParameters_14.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_14);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_14);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_14);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_15 = new StringHashMap();

    childTemplateParameters_15.put("description", "View the list of users who have voted for an issue (available in full issue view)");
    childTemplateParameters_15.put("p", PermissionImpl.VIEW_VOTERS.get());
    childTemplateParameters_15.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_15);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_15);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_15);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_16 = new StringHashMap();

    childTemplateParameters_16.put("description", "View the list of users who are watching an issue (available in full issue view)");
    childTemplateParameters_16.put("p", PermissionImpl.VIEW_WATCHERS.get());
    childTemplateParameters_16.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_16);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_16);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_16);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_17 = new StringHashMap();

    childTemplateParameters_17.put("description", "Set another user as a watcher for an issue");
    childTemplateParameters_17.put("p", PermissionImpl.UPDATE_WATCHERS.get());
    childTemplateParameters_17.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_17);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_17);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_17);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_18 = new StringHashMap();

    childTemplateParameters_18.put("description", "Modify files attached to issue and modify attachment visibility");
    childTemplateParameters_18.put("p", PermissionImpl.UPDATE_ATTACHMENT_ISSUE.get());
    childTemplateParameters_18.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_18);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_18);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_18);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_19 = new StringHashMap();

    childTemplateParameters_19.put("description", "Delete files attached to issues");
    childTemplateParameters_19.put("p", PermissionImpl.DELETE_ATTACHMENT_ISSUE.get());
    childTemplateParameters_19.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_19);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_19);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_19);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_20 = new StringHashMap();

    childTemplateParameters_20.put("description", "Create tag or saved search");
    childTemplateParameters_20.put("p", PermissionImpl.CREATE_WATCH_FOLDER.get());
    childTemplateParameters_20.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_20);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_20);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_20);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_21 = new StringHashMap();

    childTemplateParameters_21.put("description", "Delete own tag or saved search");
    childTemplateParameters_21.put("p", PermissionImpl.DELETE_WATCH_FOLDER.get());
    childTemplateParameters_21.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_21);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_21);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_21);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_22 = new StringHashMap();

    childTemplateParameters_22.put("description", "Share own tag or saved search for other users");
    childTemplateParameters_22.put("p", PermissionImpl.SHARE_WATCH_FOLDER.get());
    childTemplateParameters_22.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_22);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_22);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_22);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_23 = new StringHashMap();

    childTemplateParameters_23.put("description", "Edit own tag or saved search. Allows editing shared tag or saved search if user belongs to shared group.");
    childTemplateParameters_23.put("p", PermissionImpl.UPDATE_WATCH_FOLDER.get());
    childTemplateParameters_23.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_23);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_23);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_23);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_24 = new StringHashMap();

    childTemplateParameters_24.put("description", "Create new project");
    childTemplateParameters_24.put("p", PermissionImpl.CREATE_PROJECT.get());
    childTemplateParameters_24.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_24);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_24);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_24);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_25 = new StringHashMap();

    childTemplateParameters_25.put("description", "View project properties");
    childTemplateParameters_25.put("p", PermissionImpl.READ_PROJECT.get());
    childTemplateParameters_25.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_25);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_25);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_25);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_26 = new StringHashMap();

    childTemplateParameters_26.put("description", "Edit project properties");
    childTemplateParameters_26.put("p", PermissionImpl.UPDATE_PROJECT.get());
    childTemplateParameters_26.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_26);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_26);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_26);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_27 = new StringHashMap();

    childTemplateParameters_27.put("description", "Delete project");
    childTemplateParameters_27.put("p", PermissionImpl.DELETE_PROJECT.get());
    childTemplateParameters_27.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_27);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_27);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_27);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_28 = new StringHashMap();

    childTemplateParameters_28.put("description", "Edit comments posted by other users");
    childTemplateParameters_28.put("p", PermissionImpl.UPDATE_NOT_OWN_COMMENT.get());
    childTemplateParameters_28.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_28);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_28);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_28);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_29 = new StringHashMap();

    childTemplateParameters_29.put("description", "Delete comments posted by other users");
    childTemplateParameters_29.put("p", PermissionImpl.DELETE_NOT_OWN_COMMENT.get());
    childTemplateParameters_29.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_29);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_29);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_29);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_30 = new StringHashMap();

    childTemplateParameters_30.put("description", "View profile of any user");
    childTemplateParameters_30.put("p", PermissionImpl.READ_NOT_OWN_PROFILE.get());
    childTemplateParameters_30.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_30);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_30);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_30);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_31 = new StringHashMap();

    childTemplateParameters_31.put("description", "Create new user");
    childTemplateParameters_31.put("p", PermissionImpl.CREATE_USER.get());
    childTemplateParameters_31.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_31);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_31);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_31);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_32 = new StringHashMap();

    childTemplateParameters_32.put("description", "View the list of registered user accounts and their access rights");
    childTemplateParameters_32.put("p", PermissionImpl.READ_USER.get());
    childTemplateParameters_32.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_32);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_32);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_32);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_33 = new StringHashMap();

    childTemplateParameters_33.put("description", "Modify roles and group memberships for user accounts, ban and merge user accounts");
    childTemplateParameters_33.put("p", PermissionImpl.UPDATE_USER.get());
    childTemplateParameters_33.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_33);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_33);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_33);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_34 = new StringHashMap();

    childTemplateParameters_34.put("description", "Update profile of any user. Allows editing and deleting any tag and saved search on user's profile page");
    childTemplateParameters_34.put("p", PermissionImpl.UPDATE_NOT_OWN_PROFILE.get());
    childTemplateParameters_34.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_34);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_34);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_34);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_35 = new StringHashMap();

    childTemplateParameters_35.put("description", "Delete user accounts");
    childTemplateParameters_35.put("p", PermissionImpl.DELETE_USER.get());
    childTemplateParameters_35.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_35);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_35);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_35);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_36 = new StringHashMap();

    // This description begins with a tab character, which is passed through as part of the text.
    childTemplateParameters_36.put("description", "\tCreate new user groups");
    childTemplateParameters_36.put("p", PermissionImpl.CREATE_USERGROUP.get());
    childTemplateParameters_36.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_36);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_36);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_36);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_37 = new StringHashMap();

    // As above, the leading tab is part of the description text.
    childTemplateParameters_37.put("description", "\tView the list of user groups");
    childTemplateParameters_37.put("p", PermissionImpl.READ_USERGROUP.get());
    childTemplateParameters_37.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_37);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_37);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_37);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_38 = new StringHashMap();

    childTemplateParameters_38.put("description", "Modify properties of user groups");
    childTemplateParameters_38.put("p", PermissionImpl.UPDATE_USERGROUP.get());
    childTemplateParameters_38.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_38);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_38);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_38);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_39 = new StringHashMap();

    childTemplateParameters_39.put("description", "Delete user groups");
    childTemplateParameters_39.put("p", PermissionImpl.DELETE_USERGROUP.get());
    childTemplateParameters_39.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_39);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_39);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_39);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_40 = new StringHashMap();

    // The leading tab is kept in the description passed to the row.
    childTemplateParameters_40.put("description", "\tCreate new role");
    childTemplateParameters_40.put("p", PermissionImpl.CREATE_ROLE.get());
    childTemplateParameters_40.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_40);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_40);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_40);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_41 = new StringHashMap();

    // The leading tab is kept in the description passed to the row.
    childTemplateParameters_41.put("description", "\tView the list of roles");
    childTemplateParameters_41.put("p", PermissionImpl.READ_ROLE.get());
    childTemplateParameters_41.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_41);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_41);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_41);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_42 = new StringHashMap();

    childTemplateParameters_42.put("description", "Modify role properties");
    childTemplateParameters_42.put("p", PermissionImpl.UPDATE_ROLE.get());
    childTemplateParameters_42.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_42);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_42);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_42);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_43 = new StringHashMap();

    childTemplateParameters_43.put("description", "Delete role");
    childTemplateParameters_43.put("p", PermissionImpl.DELETE_ROLE.get());
    childTemplateParameters_43.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_43);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_43);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_43);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters_44 = new StringHashMap();

    // Last row on the page; new rows added after this block appear below it.
    childTemplateParameters_44.put("description", "Manage low-level administrative actions like integrations with third-party services and database backup");
    childTemplateParameters_44.put("p", PermissionImpl.ADMIN_APP.get());
    childTemplateParameters_44.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_44);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_44);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_44);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

  }

  /**
   * Removes every permission from the role held in template parameter "r". The work runs in the
   * executor's session, opening one here only when the current thread does not already hold it.
   */
  public void clearAll() {
    // The executor is read once, so prolog, start, handleException and epilog all go to the same
    // one.
    ITransactionExecutor tx = this.executor;
    TransientStoreSession s = tx.getThreadSession();
    boolean createdInThisMethod = false;
    // The thread's session is reused only when it is the executor's own session. A missing
    // session, or one that belongs to something else, makes this method open its own through
    // prolog, and createdInThisMethod then decides start, the error path and epilog below.
    if (s == null || s != tx.getSession()) {
      s = tx.prolog();
      createdInThisMethod = true;
    }
    try {
      if (createdInThisMethod) {
        // start is called only for a session opened here. With a borrowed session no start
        // happens, and the removals below join whatever that session is already doing.
        tx.start();
      }

      // Each permission linked to role "r" through its "permissions" association is removed by
      // calling removePermission on the role's "Role" persistent class instance, with the role
      // entity passed back as the second argument. "r" is read from the template parameters again
      // on every step and is handed to the "Role" class lookup, so it is expected to be a Role
      // entity. A role with no permissions leaves the loop empty, but the transaction is still
      // started and ended.
      for (Entity p : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("r"), "permissions"))) {
        ((RoleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("r"), "Role")).removePermission(p, (Entity) getTemplateParameters().get("r"));
      }

    } catch (Throwable t) {
      // With a session of its own, the throwable goes to tx.handleException and the caller
      // receives DoNothingException instead. The original exception never leaves this method in
      // that case.
      if (createdInThisMethod) {
        tx.handleException(t);
        throw new DoNothingException();
      } else {
        // With a borrowed session the failure goes back to the caller. Runtime exceptions pass
        // through unchanged; anything else, Error and checked exceptions alike, is wrapped in a
        // RuntimeException.
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      // epilog runs on every exit of a session opened here: success, handled failure or thrown
      // DoNothingException. It receives the same session prolog returned. A borrowed session is
      // never ended here.
      if (createdInThisMethod) {
        tx.epilog(s);
      }
    }
  }


  /**
   * With an action controller present, the parameters come only from the action parameters "name"
   * and "r". Anything else the component held is not carried over. Without a controller the
   * inherited behaviour applies.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // The controller field is read once, so the null check and the parameter reads below see the
    // same instance.
    TemplateActionController controller = this.templateActionController;
    if (controller != null) {
      final Map<String, Object> parMap = new StringHashMap();

      // "name" arrives as a string and is passed through the type converter with String as the
      // target type. The converter is looked up from the service locator on each call.
      MapSequence.fromMap(parMap).put("name", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) controller.getActionParameters().get("name"), String.class.getName()));

      // "r" arrives as a string and is converted to an Entity by the same converter. The result is
      // what clearAll and the page build later read as the role. A missing action parameter
      // reaches the converter as null.
      MapSequence.fromMap(parMap).put("r", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) controller.getActionParameters().get("r"), Entity.class.getName()));

      return parMap;
    } else {
      // Without an action in progress, the parameter map comes from the base class unchanged.
      return super.initTemplateParameters();
    }
  }
}
