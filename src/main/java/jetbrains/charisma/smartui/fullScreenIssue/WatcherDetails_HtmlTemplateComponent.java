/*
 * Renders an HTML panel that shows how a user watches an issue through tag watch rules, and
 * whether notifications can reach that user. Before each render, a handler works out an e-mail
 * reason and a jabber reason, each null when that channel works. It also combines the user's
 * watch-rule masks on the issue's tags. It stores the results in the mask and
 * disableNotificationsReason fields, which renderTemplate then reads. Each lookup runs through the
 * component's transaction executor, and template parameters "user" and "issue" must hold entities.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatcherDetails_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Combined watch-rule mask, already limited to tag rule bits. The before-render handler sets it,
   * and renderTemplate reads it to pick which rule types to list.
   */
  private int mask;
  /**
   * Ready-made HTML explaining why the user gets no notifications, or null when the rule types
   * should be listed instead. It is recomputed before every render.
   */
  private String disableNotificationsReason;

  public WatcherDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the template name "WatcherDetails" with no action controller and no parent component.
   */
  public WatcherDetails_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatcherDetails", templateParameters);
  }

  public WatcherDetails_HtmlTemplateComponent() {
    super(null, null, "WatcherDetails");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render, so the fields always reflect the current user, issue and global
    // notification settings.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        String emailReason = getEmailReason();
        String jabberReason = getJabberReason();
        // There are three outcomes. If both reasons are non-null, both are listed. Otherwise, if
        // the mask is 0, the switched-off message is used. Otherwise the reason is null. For
        // example, if SMTP is off but jabber is enabled and set up, emailReason is non-null and
        // jabberReason is null, so a mask of 0 gives the switched-off text and a mask of 5 gives
        // null.
        mask = getMask();

        // both channels unavailable: list the reasons
        if ((emailReason) != null && (jabberReason != null))
          disableNotificationsReason = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("<b>User won&#39;t get notifications because: </b>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<ul");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<li");
              builderContext.append(">");
              // Reason texts are escaped here because renderTemplate later appends the whole
              // fragment without escaping.
              builderContext.append(HtmlStringUtil.html(emailReason));
              builderContext.append("</li>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<li");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(jabberReason));
              builderContext.append("</li>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</ul>");
              builderContext.appendNewLine();
            }
          }, false);
        else if (mask == 0)
          disableNotificationsReason = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("<b>This user switched off notifications on his starred issues</b>");
              builderContext.appendNewLine();
            }
          }, false);
        else disableNotificationsReason = null;
      }
    };
  }

  /**
   * The three lookup helpers read this executor to decide whether to join the current session or
   * open their own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Defaults the flag to false so that the Boolean cast and unboxing in renderTemplate never meet
   * a missing value.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("showInitiallIssue") == null) {
      getTemplateParameters().put("showInitiallIssue", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This id becomes both the refresh element id and the rendered div's id, so a partial refresh
    // can replace exactly this panel.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watcherDetails"));
    setRefreshElementId(id);
    // Hidden handling
    if (tryRenderHidden(rootMap, builderContext, id))
      return;
    // The wrapper div carries the component ref path as "cn", the template-parameter attributes
    // and the escaped, checked id.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watcherDetails"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watcherDetails"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Relies on onEnter having set this parameter; unboxing a missing value would throw
    // NullPointerException.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue")) {
      builderContext.appendIndent();
      builderContext.append("This user inititally watched issue ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The issue entity is wrapped as its "Issue" persistent class to obtain its id, which is
      // escaped before output.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    // Null here means at least one channel works and the mask is non-zero, so the watched rule
    // types are shown.
    if (disableNotificationsReason == null) {
      builderContext.appendIndent();
      builderContext.append("<b>Receives notifications:</b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Lists, with escaped names, each tag rule type whose bits the combined mask matches.
      for (RuleType ruleType : RuleType.getTagsRuleTypes()) {
        if (ruleType.is(mask)) {
          builderContext.appendIndent();
          builderContext.append("<li>");
          builderContext.append(HtmlStringUtil.html(ruleType.getName()));
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Appended as-is because the fragment is already HTML whose dynamic parts were escaped when
      // it was built.
      builderContext.append(disableNotificationsReason);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the text for the first failing check, in this order: SMTP disabled globally, the
   * user's email empty, or the user's profile disabling e-mail. It returns null if all checks
   * pass. Order decides the text: with SMTP off and no email, the result is "E-mail notifications
   * are disabled".
   */
  private String getEmailReason() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If the thread already has this executor's session, the query runs inside it. Otherwise
    // prolog opens a session, start begins it, and the finally block hands it to epilog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String emailReason = null;
      if (!(Boolean) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "enableSmtp", Boolean.class, null)) {
        emailReason = "E-mail notifications are disabled";
      } else if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "email", String.class, null))) {
        emailReason = "User hasn't specified an email";
      } else if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", Boolean.class, null)) {
        emailReason = "User disabled e-mail notifications";
      }
      return emailReason;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Only a transaction this method opened is closed, so a caller's joined session stays open.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Mirrors getEmailReason for jabber. The first failing check among the global enableJabber flag,
   * an empty jabberAccountName, and the profile's disableJabberNotifications decides the text;
   * null means jabber can deliver.
   */
  private String getJabberReason() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Same session-joining rule as getEmailReason: join a matching thread session, otherwise open
    // and later close a new one.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String jabberReason = null;
      if (!(Boolean) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "enableJabber", Boolean.class, null)) {
        jabberReason = "Jabber notifications are disabled";
      } else if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "jabberAccountName", String.class, null))) {
        jabberReason = "User hasn\'t specified a jabber account name";
      } else if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "disableJabberNotifications", Boolean.class, null)) {
        jabberReason = "User disabled jabber notifications";
      }
      return jabberReason;
    } catch (Throwable ex) {
      // Error handling matches getEmailReason, with DoNothingException when this method owns the
      // transaction.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * ORs together the mask of every watch rule that hangs off any of the issue's tags and is owned
   * by the user, then keeps only tag rule bits. For example, rules with masks 5 and 3 give 7, and
   * if the tag rule mask is 3 the result is 3. The result is 0 when the issue has no tags or the
   * user owns no such rule.
   */
  private int getMask() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      int mask = 0;
      // The distinct selection visits a rule shared by several of the issue's tags once; the owner
      // filter drops other users' rules on the same tags.
      for (Entity watchRule : Sequence.fromIterable(QueryOperations.query(QueryOperations.selectManyDistinct(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("issue"), "tags")), "watchRules"), "WatchRule", new LinkEqual("owner", (Entity) getTemplateParameters().get("user"))))) {
        mask |= (Integer) PrimitiveAssociationSemantics.get(watchRule, "mask", Integer.class, null);
      }
      // Bits outside the tag rule mask are cleared, so they cannot make the mask non-zero on their
      // own.
      mask &= RuleType.getTagsRuleMask();
      return mask;
    } catch (Throwable ex) {
      // Failures follow the same pattern as the reason helpers, so a mask lookup error also
      // becomes DoNothingException when the transaction is self-opened.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Closes only a transaction opened by this call, matching the prolog above.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
