/*
 * Renders the HTML body of a notification that an issue was updated, and builds the matching tree
 * of child template components. Callers fill the state through the chained append$ setters or the
 * static set$ accessors. onEnter then derives dublicate from issue, and renderTemplate writes a
 * title paragraph, a resolution block and five child templates (Project, IssueStarIdSummary,
 * IssueChange, reason_footer, footer) into one TBuilderContext in a fixed order.
 * doBuildComponentTree creates or reuses the same five children with the same parameters but
 * writes no markup. Every child is looked up by name first, so a component tree from an earlier
 * pass is reused rather than rebuilt.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds the template parameters as plain fields; none are checked for null here, so any entity
 * this class calls into must be set before rendering.
 */
public class UpdatedIssue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Filled by onEnter from issue through getDuplicates; read only when the issue is a duplicate,
   * and a null value means no link is written.
   */
  private Entity dublicate;
  /**
   * Recipient of the message: supplies the time zone for the date, the login for reason_footer,
   * the viewer for the duplicate link URL, and is passed to IssueChange as "to".
   */
  private Entity user;
  /**
   * The issue in its updated state; it drives the type, priority, resolution text and the Project
   * and IssueStarIdSummary children, and is passed to IssueChange as "current".
   */
  private Entity issue;
  /**
   * Only its history-updated time is printed, and it is passed to IssueChange as "next".
   */
  private Entity current;
  /**
   * Compared with issue to decide whether this update resolved it; passed to IssueChange as
   * "previous".
   */
  private Entity prevIssue;
  /**
   * Forwarded unchanged to reason_footer; not read anywhere else here.
   */
  private String reason;
  /**
   * Forwarded as the same array reference to IssueChange; this class never reads its elements.
   */
  private boolean[] hasChanges;
  /**
   * Paired with user to build the possessive name shown after " updated by ".
   */
  private Entity from;

  /**
   * The constructors differ only in which of controller and parent they pass on; whichever is
   * absent goes to the base class as null.
   */
  public UpdatedIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdatedIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UpdatedIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UpdatedIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no controller and no parent; the template name is fixed to
   * "UpdatedIssue".
   */
  public UpdatedIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdatedIssue", templateParameters);
  }

  /**
   * Same as the map constructor but without parameters; doBuildComponentTree never uses this form,
   * while renderTemplate uses the child classes' no-argument forms.
   */
  public UpdatedIssue_HtmlTemplateComponent() {
    super(null, null, "UpdatedIssue");
  }

  /**
   * Installs an InheritTransactionExecutor as this component's executor, in place of whatever the
   * base class would set up.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * The append$ setters each store one reference and return this, so a caller can chain them, e.g.
   * new UpdatedIssue_HtmlTemplateComponent().append$User(u).append$Issue(i).append$Current(c).
   */
  public UpdatedIssue_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public UpdatedIssue_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public UpdatedIssue_HtmlTemplateComponent append$Current(Entity current) {
    this.current = current;
    return this;
  }

  public UpdatedIssue_HtmlTemplateComponent append$PrevIssue(Entity prevIssue) {
    this.prevIssue = prevIssue;
    return this;
  }

  public UpdatedIssue_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  /**
   * Stores the caller's array itself, not a copy, so later changes the caller makes to it are what
   * IssueChange receives.
   */
  public UpdatedIssue_HtmlTemplateComponent append$HasChanges(boolean[] hasChanges) {
    this.hasChanges = hasChanges;
    return this;
  }

  public UpdatedIssue_HtmlTemplateComponent append$From(Entity from) {
    this.from = from;
    return this;
  }

  /**
   * Must run before renderTemplate for the same issue, because renderTemplate reads dublicate and
   * never recomputes it.
   */
  @Override
  protected void onEnter() {
    dublicate = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicates(issue);
  }

  /**
   * Writes markup strictly in stream order: title paragraph, IssueStarIdSummary, the resolution
   * div, IssueChange, reason_footer, then footer; moving a block moves it in the message.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Opens the title paragraph, styled with Const.TITLE_P_STYLE; the indent raised just after it
    // is lowered again before </p>.
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Both branches print the same issue type text; only critical-or-higher priority adds the red
    // color, e.g. a critical issue gives <em style="color: #cc0000">.
    if (IssuePriorityService.isCriticalOrHigher(issue)) {
      builderContext.appendIndent();
      builderContext.append("<em");
      builderContext.append(" style=\"color: #cc0000\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html((IssueTypeService.getType(issue))));
      builderContext.append("</em>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<em");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html((IssueTypeService.getType(issue))));
      builderContext.append("</em>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // Literal connective text; its leading and trailing spaces keep words apart from the <em>
    // elements on each side.
    builderContext.append(" updated by ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<em");
    builderContext.append(">");
    // The display name comes from NotificationNameUtil.getPossessiveName with from and user, then
    // goes through HtmlStringUtil.html like every other dynamic value here.
    builderContext.append(HtmlStringUtil.html((NotificationNameUtil.getPossessiveName(from, user))));
    builderContext.append("</em>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" in ");
    builderContext.appendNewLine();
    // Each child follows the same steps: build a fresh parameter map, reuse the old child of that
    // name or create one, set its ref name, register it with the current component, then build it
    // into the stream.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", issue);
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "Project";
      // A reused child gets the new parameter map, so values from an earlier render are replaced,
      // not merged.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Project_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is a standalone instance, and its parameters are set
      // after construction.
      childTemplateComponent = new Project_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("Project");
    // The current component is read again before registration; when it is null the child is built
    // but attached to no parent.
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The Project child's markup lands here, between " in " and " at " inside the title paragraph.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append(" at ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<em");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Takes current's history-updated time, converts it to user's time zone, prints it with the
    // "humanDateTime" formatter, and passes the text through HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html((DateTimeOperations.print((DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getHistoryUpdated(current), ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getTimeZone(user))), DateFormats.INSTANCE.getFormatter("humanDateTime"), null))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</em>");
    builderContext.appendNewLine();
    // Matches the increaseIndent after the opening <p>, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // IssueStarIdSummary is built after the title paragraph closes, so its markup sits outside the
    // <p>.
    Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
    childTemplateParameters_1.put("issue", issue);
    TemplateComponent childTemplateComponent_1;
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_2 != null) {
      String childTemplateName_1 = "IssueStarIdSummary";
      childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
      if (childTemplateComponent_1 == null) {
        childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
      } else {
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
      }
    } else {
      childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent();
      childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
    }
    childTemplateComponent_1.setRefName("IssueStarIdSummary");
    TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_3 != null) {
      currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
    builderContext.appendIndent();
    // This outer div is always written, even when the resolution block inside it is skipped and it
    // stays empty.
    builderContext.append("<div");
    builderContext.append(" style=\"color: #000000\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Shown only when this update resolved the issue: issue resolved and prevIssue not. For
    // example, previous unresolved and now resolved shows the block, while both resolved shows
    // nothing. Because of &&, prevIssue is consulted only when issue is resolved.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) && !((IssueImpl) DnqUtils.getPersistentClassInstance(prevIssue, "Issue")).isResolved(prevIssue)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"margin-top: 1em\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // A duplicate gets the fixed text and an optional link; any other resolved state prints
      // getResolveStatus instead.
      if (IssueStateService.isDuplicate(issue)) {
        builderContext.appendIndent();
        builderContext.append(" is duplicate");
        builderContext.appendNewLine();
        // The link is written only when onEnter found a duplicate target. Its href is dublicate's
        // URL for user and its text is dublicate's id, both passed through HtmlStringUtil.html.
        if (!EntityOperations.equals(dublicate, null)) {
          builderContext.appendIndent();
          builderContext.append(" (duplicates: ");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(dublicate, "Issue")).getUrl(user, dublicate))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(dublicate, "Issue")).getId(dublicate))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(")");
          builderContext.appendNewLine();
        }
      } else {
        builderContext.appendIndent();
        // Resolution text for a non-duplicate resolved state, taken from IssueStateService for the
        // updated issue.
        builderContext.append(HtmlStringUtil.html((IssueStateService.getResolveStatus(issue))));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Matches the increaseIndent after the outer div opened; the inner div's indent was already
    // undone inside the if.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The keys do not mirror the field names: "previous" is prevIssue, "next" is current and
    // "current" is issue. Swapping them would change which states IssueChange compares.
    Map<String, Object> childTemplateParameters_2 = new StringHashMap<Object>();
    childTemplateParameters_2.put("previous", prevIssue);
    childTemplateParameters_2.put("next", current);
    childTemplateParameters_2.put("current", issue);
    childTemplateParameters_2.put("hasChanges", hasChanges);
    childTemplateParameters_2.put("to", user);
    TemplateComponent childTemplateComponent_2;
    TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_4 != null) {
      String childTemplateName_2 = "IssueChange";
      childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
      if (childTemplateComponent_2 == null) {
        childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_2, childTemplateParameters_2);
      } else {
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
      }
    } else {
      childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent();
      childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
    }
    childTemplateComponent_2.setRefName("IssueChange");
    TemplateComponent currentTemplateComponent_5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_5 != null) {
      currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext);
    // The login is read from user with "<no user>" passed as the default value, and is handed to
    // reason_footer together with reason.
    Map<String, Object> childTemplateParameters_3 = new StringHashMap<Object>();
    childTemplateParameters_3.put("reason", reason);
    childTemplateParameters_3.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent childTemplateComponent_3;
    TemplateComponent currentTemplateComponent_6 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_6 != null) {
      String childTemplateName_3 = "reason_footer";
      childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateName_3);
      if (childTemplateComponent_3 == null) {
        childTemplateComponent_3 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent_6, childTemplateName_3, childTemplateParameters_3);
      } else {
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
      }
    } else {
      childTemplateComponent_3 = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
    }
    childTemplateComponent_3.setRefName("reason_footer");
    TemplateComponent currentTemplateComponent_7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_7 != null) {
      currentTemplateComponent_7.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_3, builderContext);
    // footer takes an empty parameter map but still goes through the same reuse and registration
    // steps as the other children.
    Map<String, Object> childTemplateParameters_4 = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent_4;
    TemplateComponent currentTemplateComponent_8 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_8 != null) {
      String childTemplateName_4 = "footer";
      childTemplateComponent_4 = builderContext.getOldChildTemplateComponent(childTemplateName_4);
      if (childTemplateComponent_4 == null) {
        childTemplateComponent_4 = new footer_HtmlTemplateComponent(currentTemplateComponent_8, childTemplateName_4, childTemplateParameters_4);
      } else {
        childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
      }
    } else {
      childTemplateComponent_4 = new footer_HtmlTemplateComponent();
      childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
    }
    childTemplateComponent_4.setRefName("footer");
    TemplateComponent currentTemplateComponent_9 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_9 != null) {
      currentTemplateComponent_9.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_4, builderContext);
  }

  /**
   * Mirrors the five children of renderTemplate in the same order with the same parameters, so
   * names and ref lookups match across both passes; no markup is written. Without a current
   * component, each child is created through its map constructor.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", issue);
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "Project";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Same reuse rule as in renderTemplate: an existing child under this name keeps its instance
      // and only gets the new map.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Project_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens only inside the non-null branch, because it needs the current
      // component as parent.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Project_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own children are created or reused before any rendering.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
    childTemplateParameters_1.put("issue", issue);
    TemplateComponent childTemplateComponent_1;
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      String childTemplateName_1 = "IssueStarIdSummary";
      childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
      if (childTemplateComponent_1 != null) {
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
      } else {
        childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
      }
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    } else {
      childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent(childTemplateParameters_1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    // Same key mapping as in renderTemplate; both places must change together or the tree and the
    // markup get different IssueChange parameters.
    Map<String, Object> childTemplateParameters_2 = new StringHashMap<Object>();
    childTemplateParameters_2.put("previous", prevIssue);
    childTemplateParameters_2.put("next", current);
    childTemplateParameters_2.put("current", issue);
    childTemplateParameters_2.put("hasChanges", hasChanges);
    childTemplateParameters_2.put("to", user);
    TemplateComponent childTemplateComponent_2;
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_2 != null) {
      String childTemplateName_2 = "IssueChange";
      childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
      if (childTemplateComponent_2 != null) {
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
      } else {
        childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_2, childTemplateParameters_2);
      }
      currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
    } else {
      childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(childTemplateParameters_2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext);
    Map<String, Object> childTemplateParameters_3 = new StringHashMap<Object>();
    childTemplateParameters_3.put("reason", reason);
    // Computed the same way as in renderTemplate, with "<no user>" as the default value.
    childTemplateParameters_3.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent childTemplateComponent_3;
    TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_3 != null) {
      String childTemplateName_3 = "reason_footer";
      childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateName_3);
      if (childTemplateComponent_3 != null) {
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
      } else {
        childTemplateComponent_3 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
      }
      currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
    } else {
      childTemplateComponent_3 = new reason_footer_HtmlTemplateComponent(childTemplateParameters_3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext);
    Map<String, Object> childTemplateParameters_4 = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent_4;
    TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_4 != null) {
      String childTemplateName_4 = "footer";
      childTemplateComponent_4 = builderContext.getOldChildTemplateComponent(childTemplateName_4);
      if (childTemplateComponent_4 != null) {
        childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
      } else {
        childTemplateComponent_4 = new footer_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_4, childTemplateParameters_4);
      }
      currentTemplateComponent_4.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
    } else {
      childTemplateComponent_4 = new footer_HtmlTemplateComponent(childTemplateParameters_4);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_4, builderContext);
  }

  /**
   * The static accessors tolerate a null instance: a getter then returns null, the same as for an
   * unset field.
   */
  public static Entity get$User(UpdatedIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.user;
    }
    return null;
  }

  /**
   * Returns the value it stored, or null when instance is null; a null result is therefore
   * ambiguous when null was passed in.
   */
  public static Entity set$User(UpdatedIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.user = value;
      return value;
    }
    return null;
  }

  public static Entity get$Issue(UpdatedIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  public static Entity set$Issue(UpdatedIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }

  public static Entity get$Current(UpdatedIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.current;
    }
    return null;
  }

  public static Entity set$Current(UpdatedIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.current = value;
      return value;
    }
    return null;
  }

  public static Entity get$PrevIssue(UpdatedIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.prevIssue;
    }
    return null;
  }

  public static Entity set$PrevIssue(UpdatedIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.prevIssue = value;
      return value;
    }
    return null;
  }

  public static String get$Reason(UpdatedIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.reason;
    }
    return null;
  }

  public static String set$Reason(UpdatedIssue_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.reason = value;
      return value;
    }
    return null;
  }

  /**
   * Returns the stored array reference itself, so changing its elements changes what IssueChange
   * later receives.
   */
  public static boolean[] get$HasChanges(UpdatedIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.hasChanges;
    }
    return null;
  }

  /**
   * Stores the given array without copying and returns it, or returns null and stores nothing when
   * instance is null.
   */
  public static boolean[] set$HasChanges(UpdatedIssue_HtmlTemplateComponent instance, boolean[] value) {
    if (instance != null) {
      instance.hasChanges = value;
      return value;
    }
    return null;
  }

  public static Entity get$From(UpdatedIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.from;
    }
    return null;
  }

  /**
   * Like the other setters: with a null instance nothing is stored and null is returned.
   */
  public static Entity set$From(UpdatedIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.from = value;
      return value;
    }
    return null;
  }
}
