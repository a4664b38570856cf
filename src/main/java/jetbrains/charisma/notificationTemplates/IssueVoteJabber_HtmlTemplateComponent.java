/*
 * Renders an HTML notice about a change in an issue's votes. It writes a fixed heading, the issue
 * id and escaped summary, an optional +1 or -1 line naming the voter, the total vote count, a
 * reason paragraph and the issue URL. Callers fill the fields through the chained append$ setters
 * or the static set$ helpers before rendering, and renderTemplate reads them afterwards. The
 * unvote flag chooses which voter line is considered, and IssueChangeUtil.checkCondition, given
 * the shared hasChanges array, decides whether that line is written.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueVoteJabber_HtmlTemplateComponent extends TemplateComponent {
  private Entity user;
  private Entity issue;
  private Entity prev;
  private String reason;
  /**
   * The same array reference is passed to every checkCondition call, so anything that call records
   * in it is visible to whoever supplied the array.
   */
  private boolean[] hasChanges;
  private Entity from;
  private boolean unvote;

  /**
   * Constructors taking a parent pass null as the action controller, and those taking a controller
   * pass null as the parent.
   */
  public IssueVoteJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVoteJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVoteJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVoteJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name is fixed to IssueVoteJabber, and there is neither a
   * controller nor a parent.
   */
  public IssueVoteJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVoteJabber", templateParameters);
  }

  public IssueVoteJabber_HtmlTemplateComponent() {
    super(null, null, "IssueVoteJabber");
  }

  /**
   * Each append$ setter returns this, so fields can be set in one chain, for example new
   * IssueVoteJabber_HtmlTemplateComponent().append$Issue(i).append$From(u).append$Unvote(true).
   */
  public IssueVoteJabber_HtmlTemplateComponent append$User(Entity newValue) {
    this.user = newValue;
    return this;
  }

  public IssueVoteJabber_HtmlTemplateComponent append$Issue(Entity newValue) {
    this.issue = newValue;
    return this;
  }

  public IssueVoteJabber_HtmlTemplateComponent append$Prev(Entity newValue) {
    this.prev = newValue;
    return this;
  }

  public IssueVoteJabber_HtmlTemplateComponent append$Reason(String newValue) {
    this.reason = newValue;
    return this;
  }

  public IssueVoteJabber_HtmlTemplateComponent append$HasChanges(boolean[] newValue) {
    this.hasChanges = newValue;
    return this;
  }

  public IssueVoteJabber_HtmlTemplateComponent append$From(Entity newValue) {
    this.from = newValue;
    return this;
  }

  public IssueVoteJabber_HtmlTemplateComponent append$Unvote(boolean newValue) {
    this.unvote = newValue;
    return this;
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext _context) {
    _context.appendIndent();
    _context.append("<p>Votes change");
    _context.append("</p>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<p>");
    // The id comes from the IssueImpl instance that DnqUtils resolves for the "Issue" entity type,
    // so issue must be set before rendering.
    _context.append(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getId(this.issue));
    _context.append(" ");
    _context.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(this.issue, "summary", String.class, null)));
    _context.append("</p>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<p>");
    // The unvote flag selects the branch: -1 when true, +1 when false; the default false gives the
    // +1 branch.
    if (unvote) {
      _context.appendIndent();
      // Membership is read from the issue's voters at render time, so on an unvote the -1 line is
      // offered only when from is already absent from that set.
      if (IssueChangeUtil.checkCondition(!(QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters")), this.from)), this.hasChanges)) {
        _context.appendIndent();
        _context.append("-1 by ");
        _context.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(this.from, "User")).getVisibleName(this.from)));
        _context.appendNewLine();
      }
      // This newline is written whether or not the voter line was, so the paragraph always holds
      // at least one line break.
      _context.appendNewLine();
    } else {
      _context.appendIndent();
      // Mirrors the unvote branch: the +1 line is offered only when from is currently among the
      // issue's voters.
      if (IssueChangeUtil.checkCondition(QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters")), this.from), this.hasChanges)) {
        _context.appendIndent();
        _context.append("+1 by ");
        _context.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(this.from, "User")).getVisibleName(this.from)));
        _context.appendNewLine();
      }
      _context.appendNewLine();
    }
    _context.append("</p>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<p>");
    // The votes attribute is read as an Integer and passed through HtmlStringUtil.html before it
    // is appended.
    _context.append(HtmlStringUtil.html((Integer) PrimitiveAssociationSemantics.get(this.issue, "votes", Integer.class, null)));
    _context.append(" total</p>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<p>");
    // The reason string is appended exactly as supplied.
    _context.append(reason);
    _context.append("</p>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<p>");
    // The URL is built from both the recipient user and the issue, so user must also be set before
    // rendering.
    _context.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getUrl(this.user, this.issue)));
    _context.append("</p>");
    _context.appendNewLine();
    return;
  }

  /**
   * The static getters return null for a null instance instead of throwing.
   */
  public static Entity get$User(IssueVoteJabber_HtmlTemplateComponent instance) {
    return (instance != null ? instance.user : null);
  }

  /**
   * Returns the value it stored, or null without storing anything when instance is null, so the
   * result tells the caller whether the write happened.
   */
  public static Entity set$User(IssueVoteJabber_HtmlTemplateComponent instance, Entity _newValue) {
    if (instance != null) {
      instance.user = _newValue;
      return _newValue;
    } else {
      return null;
    }
  }

  public static Entity get$Issue(IssueVoteJabber_HtmlTemplateComponent instance) {
    return (instance != null ? instance.issue : null);
  }

  public static Entity set$Issue(IssueVoteJabber_HtmlTemplateComponent instance, Entity _newValue) {
    if (instance != null) {
      instance.issue = _newValue;
      return _newValue;
    } else {
      return null;
    }
  }

  public static Entity get$Prev(IssueVoteJabber_HtmlTemplateComponent instance) {
    return (instance != null ? instance.prev : null);
  }

  public static Entity set$Prev(IssueVoteJabber_HtmlTemplateComponent instance, Entity _newValue) {
    if (instance != null) {
      instance.prev = _newValue;
      return _newValue;
    } else {
      return null;
    }
  }

  public static String get$Reason(IssueVoteJabber_HtmlTemplateComponent instance) {
    return (instance != null ? instance.reason : null);
  }

  public static String set$Reason(IssueVoteJabber_HtmlTemplateComponent instance, String _newValue) {
    if (instance != null) {
      instance.reason = _newValue;
      return _newValue;
    } else {
      return null;
    }
  }

  public static boolean[] get$HasChanges(IssueVoteJabber_HtmlTemplateComponent instance) {
    return (instance != null ? instance.hasChanges : null);
  }

  public static boolean[] set$HasChanges(IssueVoteJabber_HtmlTemplateComponent instance, boolean[] _newValue) {
    if (instance != null) {
      instance.hasChanges = _newValue;
      return _newValue;
    } else {
      return null;
    }
  }

  public static Entity get$From(IssueVoteJabber_HtmlTemplateComponent instance) {
    return (instance != null ? instance.from : null);
  }

  public static Entity set$From(IssueVoteJabber_HtmlTemplateComponent instance, Entity _newValue) {
    if (instance != null) {
      instance.from = _newValue;
      return _newValue;
    } else {
      return null;
    }
  }

  /**
   * For a null instance the boolean getter falls back to false, the same value as an unset unvote
   * field.
   */
  public static boolean get$Unvote(IssueVoteJabber_HtmlTemplateComponent instance) {
    return (instance != null ? instance.unvote : false);
  }

  /**
   * Returns false when instance is null, so a false result cannot tell a refused write from
   * storing false.
   */
  public static boolean set$Unvote(IssueVoteJabber_HtmlTemplateComponent instance, boolean _newValue) {
    if (instance != null) {
      instance.unvote = _newValue;
      return _newValue;
    } else {
      return false;
    }
  }
}
