/*
 * Renders an HTML notice that a command from a VCS commit could not be applied to an issue, with a
 * link to that issue. Unless the output is for Jabber, it then nests a TeamcityChanges component
 * that lists this one change. The caller sets the change and the Jabber flag first, through the
 * chained append$ methods or the static set$ helpers. The framework then calls
 * doBuildComponentTree and renderTemplate, and both build the same child with the same parameters,
 * reusing an earlier child of that name when the builder context supplies one.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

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

public class BadCommand_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Entity whose "issue" association, followed twice, gives the issue being linked. renderTemplate
   * dereferences it without a check, so it has to be set before rendering.
   */
  private Entity change;
  /**
   * When true, output ends after the paragraph and no TeamcityChanges child is built or rendered.
   * As a Java boolean it starts false, so the child is included unless the flag is set.
   */
  private boolean isForJabber;

  /**
   * Each constructor forwards to TemplateComponent with either a parent component or an action
   * controller; the last two take no name and use "BadCommand".
   */
  public BadCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadCommand_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadCommand", templateParameters);
  }

  public BadCommand_HtmlTemplateComponent() {
    super(null, null, "BadCommand");
  }

  /**
   * Stores the change and returns this, so it can be chained with append$IsForJabber.
   */
  public BadCommand_HtmlTemplateComponent append$Change(Entity change) {
    this.change = change;
    return this;
  }

  public BadCommand_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
    this.isForJabber = isForJabber;
    return this;
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // Indent goes up after the opening tag and back down before the closing tag, so the text and
    // link sit one level deeper than the p tags.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Failed to apply command from VCS commit to issue ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The issue is the target of change, then "issue", then "issue" again. Its URL is HTML-escaped
    // because it is written inside the quoted href attribute.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"), "Issue")).getUrl(null, AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"))));
    builderContext.append("\">");
    // The visible link text is the issue id, escaped the same way.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"), "Issue")).getId(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    if (!(isForJabber)) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The child takes a sequence, so the single change is wrapped in a one-element array;
      // isEmailNotification is fixed to true for every non-Jabber output.
      childTemplateParameters.put("changes", Sequence.fromArray(new Entity[]{change}));
      childTemplateParameters.put("isEmailNotification", true);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // If a component is current in the builder context, an earlier "TeamcityChanges" child is
      // reused with the fresh parameters, or else a new one is created under it; with no current
      // component, a standalone child gets the parameters afterwards.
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

      // The child is registered under its template name on the component that is current at this
      // point, if there is one; otherwise it stays unattached.
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Writes the child's HTML into the same builder context, so it follows the closing p tag.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.appendNewLine();
    }

  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Sets up the same TeamcityChanges child as renderTemplate does, so the component tree
    // contains it; when isForJabber is true nothing is added.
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

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is built standalone with the map constructor and
        // attached to no parent.
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

  }

  /**
   * The static accessors accept a null instance: getters then return null or false, and setters
   * store nothing and return null or false; otherwise a setter returns the value it stored.
   */
  public static Entity get$Change(BadCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.change;
    } else {
      return null;
    }
  }

  public static Entity set$Change(BadCommand_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.change = value;
      return value;
    } else {
      return null;
    }
  }

  public static boolean get$IsForJabber(BadCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.isForJabber;
    } else {
      return false;
    }
  }

  public static boolean set$IsForJabber(BadCommand_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.isForJabber = value;
      return value;
    } else {
      return false;
    }
  }
}
