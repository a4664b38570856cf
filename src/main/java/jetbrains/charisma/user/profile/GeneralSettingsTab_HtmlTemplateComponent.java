/*
 * Renders the general settings tab for the entity passed as the "user" parameter, and handles the
 * avatar upload on it. The tree-building pass and the render pass both get the avatar child "av"
 * and the upload panel child "aup" through child. That method reuses the children of the previous
 * build and passes each one the user and whether that user equals the current resident. Rendering
 * then writes the login, the change-password button, text inputs bound to the user's fullName and
 * email, and two check boxes whose state comes from the user's profile. Clicking either upload
 * link of the avatar loads the panel. When the panel's file input changes, the file becomes a new
 * "FileAvatar" linked to the user, and the avatar is refreshed.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.user.avatar.AvatarUploadPanel_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The general settings tab of a user's profile: the user's avatar, the change-password button, the
 * full name and e-mail (bound to the user and saved by the profile page), and the online status and
 * exception display check boxes that the profile page reads when it saves. On the user's own
 * profile the avatar's links show the upload panel, and a picture uploaded there becomes the
 * user's avatar, saved with the profile.
 */
public class GeneralSettingsTab_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller, parent, template name and parameters they
   * receive; a missing controller or parent is passed on as null.
   */
  public GeneralSettingsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public GeneralSettingsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public GeneralSettingsTab_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public GeneralSettingsTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public GeneralSettingsTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without a template name the component is built as "GeneralSettingsTab".
    super(null, null, "GeneralSettingsTab", templateParameters);
  }

  public GeneralSettingsTab_HtmlTemplateComponent() {
    super(null, null, "GeneralSettingsTab");
  }

  /**
   * Registers three handlers: two click handlers from the loop and one change handler for the
   * panel's file input.
   */
  protected void initEventHandlers() {
    for (String link : new String[]{"uploadFile", "uploadFile2"}) {
      // The event name comes from the widget of the child "av", so the handler fires for a click
      // on that link inside the avatar.
      addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "av").getWidget(link).getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The upload panel's template goes back as a command response, so the page loads it in
          // answer to the click.
          Widget.addCommandResponseSafe(getChild("aup"), HtmlTemplate.load(getChild("aup")));
        }
      }));
    }
    // runs after the panel's own handler (children handle an event first), which took the file
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "aup").getWidget("avatarFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the file the panel keeps; when it is null, the user and the avatar stay as they
        // are.
        Entity file = AvatarUploadPanel_HtmlTemplateComponent.get$AvatarFile((AvatarUploadPanel_HtmlTemplateComponent) getChild("aup"));
        if (file != null) {
          // A new "FileAvatar" entity in the current transient session points at the uploaded file
          // and then replaces the user's link to an avatar.
          Entity avatar = DnqUtils.getCurrentTransientSession().newEntity("FileAvatar");
          DirectedAssociationSemantics.setToOne(avatar, "file", file);
          DirectedAssociationSemantics.setToOne((Entity) getTemplateParameters().get("user"), "avatar", avatar);
          // The avatar is rendered again so the page shows the new picture.
          Widget.addCommandResponseSafe(getChild("av"), HtmlTemplate.refresh(getChild("av")));
        }
      }
    }));
  }

  /**
   * The avatar ("av", editable on the user's own profile) or the upload panel ("aup", shown only
   * when loaded), kept from the last build or made new, as a child of this tab.
   */
  private TemplateComponent child(TBuilderContext builderContext, String name) {
    // A fresh map is made on every call, so a reused child also sees the current user and editable
    // flag.
    Map<String, Object> parameters = new StringHashMap<Object>();
    parameters.put("user", getTemplateParameters().get("user"));
    // True only when the shown user and the current resident are equal entities; another user's
    // profile gives false.
    parameters.put("editable", EntityOperations.equals(getTemplateParameters().get("user"), CurrentUserResidence.getResident()));
    // A child of the same name from the previous build is kept with its state, such as a file the
    // panel has taken, and only gets the new parameters.
    TemplateComponent child = builderContext.getOldChildTemplateComponent(name);
    if (child != null) {
      child.setTemplateParameters(parameters);
    } else if ("av".equals(name)) {
      child = new Avatar_HtmlTemplateComponent(this, name, parameters);
    } else {
      child = new AvatarUploadPanel_HtmlTemplateComponent(this, name, parameters);
      // The wrapper is not kept in a variable; because its shouldRenderUnWrapped returns false,
      // the panel is not rendered without it.
      new AbstractWrapper(child) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
    }
    // The name and registration are set on every call, for reused and new children alike, so
    // getChild("av") and getChild("aup") in the handlers find them.
    child.setRefName(name);
    addChildTemplateComponent(child.getTemplateName(), child);
    return child;
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Uses the same two children in the same order as renderTemplate; each call to child registers
    // the child again.
    TemplateComponent.buildComponentTree(child(builderContext, "av"), builderContext);
    TemplateComponent.buildComponentTree(child(builderContext, "aup"), builderContext);
  }

  /**
   * A text input bound to the property of the "user" parameter.
   */
  private void textInput(TBuilderContext builderContext, final String property, String label) {
    // One name serves as the label's target, the element id and the posted parameter, so the
    // posted value comes back under this input.
    String name = getFullLabeledInputName(property);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><label for=\"");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(label));
    builderContext.append("</label><input type=\"text\" class=\"jt-input\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", name)));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(name)));
    builderContext.append("\" value=\"");
    // The field shows what registerInputValue returns for a bound value that starts from the
    // user's property, or null when the property is unset. On a post, the populator reads the
    // "user" parameter of the component that is current at that moment, not one captured here. It
    // stores the posted string in the property and adds a field binding for that user's id and
    // property.
    builderContext.append(HtmlStringUtil.html(registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), property, String.class, null)), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        Entity user = (Entity) provider.getCurrentTemplateComponent().getTemplateParameters().get("user");
        PrimitiveAssociationSemantics.set(user, property, ((BoundValue<String>) boundValue).getParameterValue(String.class), String.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(user.getId(), property));
      }
    }), ParameterUtil.getParameterStringWithPost(name, true), false)));
    builderContext.append("\"/></div>");
    builderContext.appendNewLine();
  }

  /**
   * A check box whose posted value the profile page reads through the widget of that name.
   */
  private void checkBox(TBuilderContext builderContext, String widgetName, String label, boolean checked) {
    // Uses the same name scheme as textInput, built from the widget name; the cn attribute below
    // carries getRefPath of that widget name instead.
    String name = getFullLabeledInputName(widgetName);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><input type=\"checkbox\" class=\"jt-input\" cn=\"");
    builderContext.append(getRefPath(widgetName));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", name)));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(name)));
    builderContext.append("\"");
    // Whether the box is checked depends on the value registerInputValue returns for the initial
    // flag, converted by InputUtil.toBoolean, not on the flag itself.
    if (InputUtil.toBoolean(registerInputValue(new InputValue<Boolean>(checked), ParameterUtil.getParameterStringWithPost(name, true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/><label for=\"");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(label));
    builderContext.append("</label></div>");
    builderContext.appendNewLine();
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The profile may be null; the check boxes below treat that as the default settings.
    Entity user = (Entity) templateParameters.get("user");
    Entity profile = AssociationSemantics.getToOne(user, "profile");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset\">");
    builderContext.appendNewLine();
    // Makes the same child calls as doBuildComponentTree, so rendering finds the children that
    // pass registered.
    TemplateComponent.buildTemplateComponent(child(builderContext, "av"), builderContext);
    TemplateComponent.buildTemplateComponent(child(builderContext, "aup"), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><label>Login</label><span>");
    // The login is shown but not editable; an unset login prints as empty text.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(user, "login", String.class, "")));
    builderContext.append("</span></div>");
    builderContext.appendNewLine();
    // The profile page opens its change-password dialog on this button's click.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><button type=\"button\" class=\"jt-button\" cn=\"");
    builderContext.append(getRefPath("changePassword"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("changePassword"))));
    builderContext.append("\">Change password</button></div>");
    builderContext.appendNewLine();
    // Full name and e-mail are bound inputs; the user entity changes when the posted values are
    // populated, not here.
    textInput(builderContext, "fullName", "Full name");
    textInput(builderContext, "email", "Email");
    // Checked unless the profile exists and its disableTrackingOnlineStatus is TRUE. No profile or
    // a null flag gives checked, and a TRUE flag gives unchecked, so the box shows the opposite of
    // the stored flag.
    checkBox(builderContext, "trackOnlineStatus", "Show my online status", profile == null || !(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(profile, "disableTrackingOnlineStatus", Boolean.class, null))));
    // Checked unless the profile exists with exceptionsCollapsed TRUE, so a missing profile or a
    // null value shows the box checked.
    checkBox(builderContext, "exceptionsCollapsed", "Show stack traces expanded", profile == null || !(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(profile, "exceptionsCollapsed", Boolean.class, null))));
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
