/*
 * Renders the HTML body of a message telling a user that an issue was created from their e-mail,
 * combining fixed markup with the child templates Hello, NewAccountInformation,
 * NotificationInformation, QuotedMessageText and Footer. Callers fill the six fields through the
 * chained append$ methods or the static set$ helpers before the component is built, and both build
 * methods read those fields. doBuildComponentTree assembles the child components without writing
 * text, while renderTemplate resolves the same children in the same order and appends markup to
 * the TBuilderContext. Each child is first looked up as an old child under its template name and
 * given fresh parameters, and is created only when none is found. The account block appears only
 * when newUserCreated is true, and the quoted text only when inReplyToMessageText is not empty.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose whole state is the six fields below; the static get$/set$ pairs at the
 * end give access to them that tolerates a null component reference.
 */
public class IssueFromEmailSubmitted_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Recipient entity: its fullName feeds the greeting, its login feeds the login link query, and
   * it is passed to getUrl and to NewAccountInformation.
   */
  private Entity user;
  /**
   * Issue entity whose URL and id form the link in the first paragraph; both build paths read it
   * directly from this instance, not through the builder context.
   */
  private Entity issue;
  /**
   * Handed only to NewAccountInformation, and only when newUserCreated is true; otherwise it is
   * never placed in the output.
   */
  private String password;
  /**
   * Defaults to false, so the account block is left out unless a caller sets this flag.
   */
  private boolean newUserCreated;
  /**
   * Lines of the quoted original message; the QuotedMessageText child exists only when this list
   * is not empty.
   */
  private List<String> inReplyToMessageText;
  /**
   * Forwarded unchanged to the Footer child as its ruleMaintainer parameter; it stays null if no
   * caller sets it.
   */
  private Entity ruleMaintainer;

  /**
   * Child constructor: no action controller, the given parent, and the caller's template name and
   * parameters.
   */
  public IssueFromEmailSubmitted_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructor tied to an action controller with no parent component.
   */
  public IssueFromEmailSubmitted_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor that fixes the template name to "IssueFromEmailSubmitted" and takes
   * only parameters.
   */
  public IssueFromEmailSubmitted_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "IssueFromEmailSubmitted", templateParameters);
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent() {
    super(null, null, "IssueFromEmailSubmitted");
  }

  /**
   * Stores the value and returns this, so several append$ calls can be chained before the
   * component is built; the other five append$ methods follow the same pattern.
   */
  public IssueFromEmailSubmitted_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$Password(String password) {
    this.password = password;
    return this;
  }

  /**
   * Passing true here makes both build methods include the NewAccountInformation child.
   */
  public IssueFromEmailSubmitted_HtmlTemplateComponent append$NewUserCreated(boolean newUserCreated) {
    this.newUserCreated = newUserCreated;
    return this;
  }

  /**
   * The list is stored as given; an empty list suppresses the quote block in both build methods.
   */
  public IssueFromEmailSubmitted_HtmlTemplateComponent append$InReplyToMessageText(List<String> inReplyToMessageText) {
    this.inReplyToMessageText = inReplyToMessageText;
    return this;
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$RuleMaintainer(Entity ruleMaintainer) {
    this.ruleMaintainer = ruleMaintainer;
    return this;
  }

  /**
   * Writes the parts in a fixed order: greeting, issue paragraph, login paragraph, optional
   * account block, notification block, optional quote, footer. Each child is resolved the same
   * way: the old child registered under its name is reused with new parameters, or a new one is
   * created; the child is then attached to the current component and built into the same context,
   * so its text lands at this point of the output.
   */
  @Override
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // Greeting parameter map; fullName is read from the user of the component that the context
    // currently reports, cast to this class.
    Map<String,Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("fullName", ((String) PrimitiveAssociationSemantics.get(((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).user, "fullName", String.class, null)));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, the child is either reused or created with it as parent. With no
    // current component, a bare Hello component is made and given its parameters afterwards,
    // because the no-argument constructor takes none.
    if (currentTemplateComponent != null) {
      String childTemplateName = "Hello";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Hello_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new Hello_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set on every path, whether the child was reused or newly created.
    childTemplateComponent.setRefName("Hello");
    // The current component is fetched again before attaching. A newly created child is registered
    // under the name "Hello", the same key the lookup above uses.
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building the child here, before any paragraph is written, puts the greeting first in the
    // output.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Opening tags are appended in two pieces, "<p" then ">", as every element here is.
    // Indentation is raised for the paragraph body and lowered again before "</p>", so the inner
    // lines sit one level deeper.
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("From your message we automatically created the issue ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The href is the issue's URL for this user, taken from the Issue persistent class instance
    // for the entity and passed through HtmlStringUtil.html; the link text on the next line is the
    // issue id, handled the same way. Here issue comes from this instance, while user comes from
    // the context's current component.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).user, issue)));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" in our issue-tracking system.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // &#39; renders as an apostrophe, so the text reads "issue's".
    builderContext.append("To edit, comment or watch the issue&#39;s progress, you may need to <a");
    builderContext.append(" href=\"");
    // Link to the Login template with a username query parameter that holds the user's login,
    // converted through the typeConvertManager bean. "<no user>" is the last argument of the login
    // lookup, where the fullName lookup passes null. The whole URI goes through
    // HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter("username", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    // Closes the anchor opened at the end of the text two lines above, together with the sentence.
    builderContext.append("\">log into the tracker</a>.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Account block for users created while the message was handled; it receives user and password
    // and is followed by a newline. When the flag is false, nothing is written, not even the
    // indent.
    if (newUserCreated) {
      builderContext.appendIndent();
      Map<String,Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("user", ((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).user);
      childTemplateParameters1.put("password", ((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).password);
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "NewAccountInformation";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new NewAccountInformation_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new NewAccountInformation_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("NewAccountInformation");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.appendNewLine();
    }
    // This map is declared again after the if block has ended, so its name does not clash with the
    // one inside. The role is always "reporter", and unlike the other blocks, no indent or newline
    // is written around this child.
    Map<String,Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("role", "reporter");
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "NotificationInformation";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new NotificationInformation_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new NotificationInformation_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("NotificationInformation");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // Quote block only for a non-empty inReplyToMessageText. For example, a list of three lines
    // yields one QuotedMessageText child that receives that same list as messageText, followed by
    // a newline.
    if (ListSequence.fromList(((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText).isNotEmpty()) {
      builderContext.appendIndent();
      Map<String,Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("messageText", ((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText);
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "QuotedMessageText";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new QuotedMessageText_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("QuotedMessageText");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
    }
    // Footer is always built last and receives ruleMaintainer read from this instance; no newline
    // follows it.
    Map<String,Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("ruleMaintainer", ruleMaintainer);
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "Footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new Footer_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new Footer_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("Footer");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
  }

  /**
   * Builds the same children as renderTemplate, under the same conditions and in the same order,
   * but writes no text. The two methods must stay in step: a child added or dropped in one and not
   * the other would give the two passes different sets of children.
   */
  @Override
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    Map<String,Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("fullName", ((String) PrimitiveAssociationSemantics.get(((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).user, "fullName", String.class, null)));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Unlike renderTemplate, the child is attached only inside this branch and no ref name is set.
    // Without a current component, the child is created through its one-argument constructor with
    // the parameter map.
    if (currentTemplateComponent != null) {
      String childTemplateName = "Hello";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Hello_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Hello_HtmlTemplateComponent(childTemplateParameters);
    }
    // buildComponentTree descends into the child instead of rendering it.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same newUserCreated test as in renderTemplate, so both passes agree on whether this child
    // exists.
    if (newUserCreated) {
      Map<String,Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("user", ((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).user);
      childTemplateParameters1.put("password", ((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).password);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "NewAccountInformation";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new NewAccountInformation_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new NewAccountInformation_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    // NotificationInformation is built unconditionally in both passes.
    Map<String,Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("role", "reporter");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "NotificationInformation";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new NotificationInformation_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new NotificationInformation_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // Same emptiness test as in renderTemplate, so the quote child is present in both passes or in
    // neither.
    if (ListSequence.fromList(((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText).isNotEmpty()) {
      Map<String,Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("messageText", ((IssueFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText);
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "QuotedMessageText";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new QuotedMessageText_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
    // Footer comes last, as in renderTemplate.
    Map<String,Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("ruleMaintainer", ruleMaintainer);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "Footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new Footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new Footer_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * The static accessors tolerate a null component. Getters then return null, or false for the
   * boolean, and setters store nothing and return that same default instead of the value.
   */
  public static Entity get$User(IssueFromEmailSubmitted_HtmlTemplateComponent _tc) {
    if (_tc != null) {
      return _tc.user;
    }
    return null;
  }

  /**
   * Returns the value it stored, so set$User(tc, u) evaluates to u when tc is not null and to null
   * otherwise.
   */
  public static Entity set$User(IssueFromEmailSubmitted_HtmlTemplateComponent _tc, Entity value) {
    if (_tc != null) {
      _tc.user = value;
      return value;
    }
    return null;
  }

  public static Entity get$Issue(IssueFromEmailSubmitted_HtmlTemplateComponent _tc) {
    if (_tc != null) {
      return _tc.issue;
    }
    return null;
  }

  public static Entity set$Issue(IssueFromEmailSubmitted_HtmlTemplateComponent _tc, Entity value) {
    if (_tc != null) {
      _tc.issue = value;
      return value;
    }
    return null;
  }

  public static String get$Password(IssueFromEmailSubmitted_HtmlTemplateComponent _tc) {
    if (_tc != null) {
      return _tc.password;
    }
    return null;
  }

  public static String set$Password(IssueFromEmailSubmitted_HtmlTemplateComponent _tc, String value) {
    if (_tc != null) {
      _tc.password = value;
      return value;
    }
    return null;
  }

  /**
   * With a null component this returns false, the same as for a component whose flag was never
   * set, so callers cannot tell the two cases apart.
   */
  public static boolean get$NewUserCreated(IssueFromEmailSubmitted_HtmlTemplateComponent _tc) {
    if (_tc != null) {
      return _tc.newUserCreated;
    }
    return false;
  }

  /**
   * Example: set$NewUserCreated(null, true) returns false and changes nothing; with a real
   * component it stores true and returns true.
   */
  public static boolean set$NewUserCreated(IssueFromEmailSubmitted_HtmlTemplateComponent _tc, boolean value) {
    if (_tc != null) {
      _tc.newUserCreated = value;
      return value;
    }
    return false;
  }

  /**
   * Returns the field's list reference itself, so changes made through it are seen by the next
   * build.
   */
  public static List<String> get$InReplyToMessageText(IssueFromEmailSubmitted_HtmlTemplateComponent _tc) {
    if (_tc != null) {
      return _tc.inReplyToMessageText;
    }
    return null;
  }

  /**
   * Stores the caller's list reference without copying, so later changes to that list reach the
   * quote block.
   */
  public static List<String> set$InReplyToMessageText(IssueFromEmailSubmitted_HtmlTemplateComponent _tc, List<String> value) {
    if (_tc != null) {
      _tc.inReplyToMessageText = value;
      return value;
    }
    return null;
  }

  public static Entity get$RuleMaintainer(IssueFromEmailSubmitted_HtmlTemplateComponent _tc) {
    if (_tc != null) {
      return _tc.ruleMaintainer;
    }
    return null;
  }

  public static Entity set$RuleMaintainer(IssueFromEmailSubmitted_HtmlTemplateComponent _tc, Entity value) {
    if (_tc != null) {
      _tc.ruleMaintainer = value;
      return value;
    }
    return null;
  }
}
