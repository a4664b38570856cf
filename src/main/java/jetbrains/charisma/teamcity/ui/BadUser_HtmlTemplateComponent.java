/*
 * Renders an HTML notice that a VCS user, named by the change's TeamCity user name, tried to apply
 * a commit command to an issue. The notice links to that issue and gives a description of why no
 * matching user was found. Unless the output is for Jabber, it then nests a TeamcityChanges
 * component listing the one change. The caller sets the change and the Jabber flag first; the
 * framework then calls doBuildComponentTree and renderTemplate, which create or reuse the same
 * child with identical parameters. The reason text comes from
 * ChangeFormater.getNoUserReasonDescription.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadUser_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Entity that supplies the teamcityUserName and userNotFoundReason properties and, through two
   * "issue" hops, the issue to link. renderTemplate reads it without a check, so it must be set
   * before rendering.
   */
  private Entity change;
  /**
   * True suppresses the TeamcityChanges child in both the tree and the output. It starts false, so
   * the child appears unless the flag is set.
   */
  private boolean isForJabber;

  /**
   * Constructors forward a parent component or action controller to TemplateComponent; the last
   * two, which take no name, use "BadUser".
   */
  public BadUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadUser_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadUser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadUser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadUser", templateParameters);
  }

  public BadUser_HtmlTemplateComponent() {
    super(null, null, "BadUser");
  }

  /**
   * Chainable setter returning this, used together with append$IsForJabber.
   */
  public BadUser_HtmlTemplateComponent append$Change(Entity change) {
    this.change = change;
    return this;
  }

  public BadUser_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
    this.isForJabber = isForJabber;
    return this;
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("A VCS user ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The TeamCity user name is read as a String property with a null default and escaped before
    // insertion into the HTML.
    builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(change, "teamcityUserName", String.class, null))));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" had tried to apply command from VCS commit to issue ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Both the href and the link text go through the same two "issue" hops from the change. The
    // URL is escaped because it is placed inside the quoted attribute.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"), "Issue")).getUrl(null, AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"), "Issue")).getId(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The stored reason byte defaults to 0 when absent, which maps to "Legacy issue change". For
    // example, a stored 4 gives the text about not finding a YouTrack user by the committer's
    // e-mail. Bytes outside 0 to 6 have no entry in ChangeFormater's table.
    builderContext.append(HtmlStringUtil.html(ChangeFormater.getNoUserReasonDescription(((Byte) PrimitiveAssociationSemantics.get(change, "userNotFoundReason", Byte.class, Byte.valueOf((byte) 0))).byteValue())));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The full stop is emitted on its own line after the reason, inside the paragraph.
    builderContext.append(".");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    if (!(isForJabber)) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The single change is wrapped in a one-element sequence for the child. Every non-Jabber
      // output marks it as an e-mail notification.
      childTemplateParameters.put("changes", Sequence.fromArray(new Entity[]{change}));
      childTemplateParameters.put("isEmailNotification", true);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, an earlier child named "TeamcityChanges" is reused with the new
      // parameters, or else a fresh one is created under the current component. With none, a bare
      // child receives the parameters through setTemplateParameters.
      if (currentTemplateComponent != null) {
        final String childTemplateName = "TeamcityChanges";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("TeamcityChanges");

      // Registers the child under its template name on whichever component is current now; if none
      // is current, the child is rendered but not attached.
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Renders the child into the same builder context directly after the paragraph, followed by
      // a newline.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.appendNewLine();
    }

  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the component tree only for non-Jabber output, creating the same TeamcityChanges
    // child that renderTemplate writes.
    if (!(isForJabber)) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("changes", Sequence.fromArray(new Entity[]{change}));
      childTemplateParameters.put("isEmailNotification", true);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "TeamcityChanges";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        // Attaches the child under its template name, so the current component owns it for later
        // passes.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child gets its parameters through the map constructor and
        // has no parent.
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

  }

  /**
   * These static helpers tolerate a null instance: getters return null or false, and setters store
   * nothing and return null or false. A setter on a real instance returns the value it stored.
   */
  public static Entity get$Change(BadUser_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.change;
    } else {
      return null;
    }
  }

  public static Entity set$Change(BadUser_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.change = value;
      return value;
    } else {
      return null;
    }
  }

  public static boolean get$IsForJabber(BadUser_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.isForJabber;
    } else {
      return false;
    }
  }

  public static boolean set$IsForJabber(BadUser_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.isForJabber = value;
      return value;
    } else {
      return false;
    }
  }
}
