/*
 * Builds the HTML body of a notification mail saying that an incoming email was turned into a
 * comment on an issue. Callers fill the six fields through the chained append$ methods or the
 * static set$ helpers. The framework then calls doBuildComponentTree to register child components
 * and renderTemplate to write markup into a TBuilderContext. Both methods walk the same children
 * in the same order: Hello, NewAccountInformation when newUserCreated is true,
 * NotificationInformation, QuotedMessageText when inReplyToMessageText is non-null, and Footer.
 * Only renderTemplate also writes the paragraph linking the comment and its issue. Each child is
 * looked up by template name among the context's old children and reused when found, so a rebuild
 * can keep an earlier instance and only refresh its parameters.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentFromEmailSubmitted_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Addressee of the mail. Its "fullName" feeds the greeting, the entity itself is handed to
   * NewAccountInformation, and it is the first argument when the issue URL is built.
   */
  private Entity user;
  /**
   * The comment created from the email. Its own URL forms the first link, and its to-one "issue"
   * association supplies both the second link and that link's text.
   */
  private Entity issueComment;
  /**
   * Read only inside the newUserCreated branch, where it is passed to NewAccountInformation under
   * the key "password".
   */
  private String password;
  /**
   * Gates the NewAccountInformation child in both build methods. As a primitive it defaults to
   * false, so the block is left out unless it is set.
   */
  private boolean newUserCreated;
  /**
   * Lines of the message being replied to. A null list skips QuotedMessageText; an empty but
   * non-null list still adds that child.
   */
  private List<String> inReplyToMessageText;
  /**
   * Handed to Footer unchanged under the key "ruleMaintainer", including when it is null.
   */
  private Entity ruleMaintainer;

  /**
   * Child form with no action controller: the component hangs under the given parent with the
   * given template name.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller, with no parent component.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone form that fixes the template name to "CommentFromEmailSubmitted" and takes only a
   * parameter map.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentFromEmailSubmitted", templateParameters);
  }

  /**
   * Same fixed name but no parameters; these can be supplied later with setTemplateParameters,
   * which is how renderTemplate prepares children it creates without a current component.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent() {
    super(null, null, "CommentFromEmailSubmitted");
  }


  /**
   * Each append$ method overwrites one field and returns this, so a component can be configured in
   * one chain before it is built, e.g. new
   * ...().append$User(u).append$IssueComment(c).append$NewUserCreated(true).
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent append$User(final Entity user) {
    this.user = user;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$IssueComment(final Entity issueComment) {
    this.issueComment = issueComment;
    return this;
  }

  /**
   * Only consumed when newUserCreated is also set to true; otherwise the value is stored but never
   * passed on.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent append$Password(final String password) {
    this.password = password;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$NewUserCreated(final boolean newUserCreated) {
    this.newUserCreated = newUserCreated;
    return this;
  }

  /**
   * Passing null here, rather than an empty list, is what suppresses the quoted-message block.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent append$InReplyToMessageText(final List<String> inReplyToMessageText) {
    this.inReplyToMessageText = inReplyToMessageText;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$RuleMaintainer(final Entity ruleMaintainer) {
    this.ruleMaintainer = ruleMaintainer;
    return this;
  }

  /**
   * Writes the mail body in a fixed order: greeting, link paragraph, optional account block,
   * notification info, optional quote, footer. Each child is wired and then built straight into
   * builderContext before the next markup is appended, so output order equals call order. Most
   * fields are read through builderContext.getCurrentTemplateComponent() cast to this class, so
   * that cast requires the context's current component to be an instance of this class while
   * rendering.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // component <#hello>

    java.util.Map<String, Object> templateParameters = new StringHashMap();
    // fullName is read as a String with null as the fallback and passed to Hello under the key
    // "fullName".
    templateParameters.put("fullName", ((String) PrimitiveAssociationSemantics.get(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).user, "fullName", String.class, null)));
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent;

    // With a current component, a child named "Hello" left from an earlier build is reused and
    // given the fresh parameter map; otherwise a new child is created under the current component.
    if ((currentTemplateComponent = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName = ("Hello");
      if ((childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName))  ==  (null)) {
          childTemplateComponent = new jetbrains.youtrack.mailbox.notifications.Hello_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
      } else {
          childTemplateComponent.setTemplateParameters(templateParameters);
      }
    } else {
      // With no current component the child is created detached through the no-argument
      // constructor and gets its parameters afterwards. The check below then skips registering it
      // as anyone's child.
      childTemplateComponent = new jetbrains.youtrack.mailbox.notifications.Hello_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParameters);
    }
    // The reference name is set in both branches, before registration, so the child is addressable
    // as "Hello" whichever way it was obtained.
    childTemplateComponent.setRefName(("Hello"));
        // The current component is read again here rather than reused from above, and registration
        // under the child's template name happens only when one exists.
        if (((currentTemplateComponent = builderContext.getCurrentTemplateComponent()) != null)) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
    // Building the child appends its output to the same context at this point, which places the
    // greeting before the paragraph below.
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // tag <p>

    {
    // Opens the paragraph on its own indented line and raises the indent, so its text sits one
    // level deeper. The matching decreaseIndent before "</p>" keeps later output at the original
    // level.
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // string

    builderContext.appendIndent();
    // The sentence and anchor markup are fixed text; only the two href values and the second
    // link's text are dynamic, and each is passed through HtmlStringUtil.html before appending.
    builderContext.append("From your message we automatically created <a");
    builderContext.append(" href=\"");
    // The comment entity is wrapped as IssueCommentImpl by DnqUtils.getPersistentClassInstance,
    // and getUrl is then called with that same entity to produce the first link's target.
    builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComment,"IssueComment")).getUrl(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComment)));
    builderContext.append("\">a comment</a> for the issue <a");
    builderContext.append(" href=\"");
    // The issue is the comment's to-one "issue" association, looked up again for each use. Its URL
    // is built with the addressed user as the first argument and the issue as the second.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComment, "issue"),"Issue")).getUrl(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).user, AssociationSemantics.getToOne(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComment, "issue"))));
    builderContext.append("\">");
    // Link text is the issue's getId result. For example, if getId returns "P-7", the paragraph
    // ends with ">P-7</a>.".
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComment, "issue"),"Issue")).getId(AssociationSemantics.getToOne(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComment, "issue"))));
    builderContext.append("</a>.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    }

    // if #newUserCreated

    if (newUserCreated) {

    // component <#NewAccountInformation>

    builderContext.appendIndent();
    // Reached only when newUserCreated is true. The user and password go to NewAccountInformation
    // under "user" and "password". The indent appended just before and the newline after the build
    // frame the child's output.
    java.util.Map<String, Object> templateParameters1 = new StringHashMap();
    templateParameters1.put("user", ((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).user);
    templateParameters1.put("password", ((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).password);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent1;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1;

    if ((currentTemplateComponent1 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName1 = ("NewAccountInformation");
      // Same reuse rule as for Hello: an old child named "NewAccountInformation" is reused with
      // new parameters, otherwise a new one is parented to the current component.
      if ((childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1))  ==  (null)) {
          childTemplateComponent1 = new jetbrains.youtrack.mailbox.notifications.NewAccountInformation_HtmlTemplateComponent(currentTemplateComponent1, templateName1, templateParameters1);
      } else {
          childTemplateComponent1.setTemplateParameters(templateParameters1);
      }
    } else {
      // Detached case: created without parameters, then given the map, and left unregistered by
      // the check below.
      childTemplateComponent1 = new jetbrains.youtrack.mailbox.notifications.NewAccountInformation_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(templateParameters1);
    }
    childTemplateComponent1.setRefName(("NewAccountInformation"));
        if (((currentTemplateComponent1 = builderContext.getCurrentTemplateComponent()) != null)) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
    // The account block is written after the link paragraph and before the notification details.
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

    // Ends the account block's line; this runs only when the block was written.
    builderContext.appendNewLine();

    }

    // component <#NotificationInformation>

    java.util.Map<String, Object> templateParameters2 = new StringHashMap();
    // The role is always the fixed string "commenter", and this child is built on every render,
    // whatever the flags are.
    templateParameters2.put("role", ("commenter"));
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent2;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2;

    if ((currentTemplateComponent2 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName2 = ("NotificationInformation");
      // An old "NotificationInformation" child is reused with the new map, or else a fresh one is
      // created under the current component.
      if ((childTemplateComponent2 = builderContext.getOldChildTemplateComponent(templateName2))  ==  (null)) {
          childTemplateComponent2 = new jetbrains.youtrack.mailbox.notifications.NotificationInformation_HtmlTemplateComponent(currentTemplateComponent2, templateName2, templateParameters2);
      } else {
          childTemplateComponent2.setTemplateParameters(templateParameters2);
      }
    } else {
      childTemplateComponent2 = new jetbrains.youtrack.mailbox.notifications.NotificationInformation_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(templateParameters2);
    }
    childTemplateComponent2.setRefName(("NotificationInformation"));
        if (((currentTemplateComponent2 = builderContext.getCurrentTemplateComponent()) != null)) {
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
    // Unconditional, so every rendered mail contains the notification details between the optional
    // account block and the optional quote.
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);

    // if #inReplyToMessageText !=  (null)

    if (((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).inReplyToMessageText !=  (null)) {

    // component <#QuotedMessageText>

    builderContext.appendIndent();
    // Reached only when inReplyToMessageText is non-null; the list itself is passed on as
    // "messageText". The surrounding indent and newline frame the quoted block.
    java.util.Map<String, Object> templateParameters3 = new StringHashMap();
    templateParameters3.put("messageText", ((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).inReplyToMessageText);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent3;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent3;

    if ((currentTemplateComponent3 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName3 = ("QuotedMessageText");
      // Same reuse-or-create rule, keyed by the name "QuotedMessageText".
      if ((childTemplateComponent3 = builderContext.getOldChildTemplateComponent(templateName3))  ==  (null)) {
          childTemplateComponent3 = new jetbrains.youtrack.mailbox.notifications.QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent3, templateName3, templateParameters3);
      } else {
          childTemplateComponent3.setTemplateParameters(templateParameters3);
      }
    } else {
      childTemplateComponent3 = new jetbrains.youtrack.mailbox.notifications.QuotedMessageText_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(templateParameters3);
    }
    childTemplateComponent3.setRefName(("QuotedMessageText"));
        if (((currentTemplateComponent3 = builderContext.getCurrentTemplateComponent()) != null)) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        }
    // The quote is written after the notification details and before the footer.
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);

    builderContext.appendNewLine();

    }

    // component <#Footer>

    java.util.Map<String, Object> templateParameters4 = new StringHashMap();
    // Footer is always built last, and its maintainer value may be null.
    templateParameters4.put("ruleMaintainer", ruleMaintainer);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent4;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent4;

    if ((currentTemplateComponent4 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName4 = ("Footer");
      if ((childTemplateComponent4 = builderContext.getOldChildTemplateComponent(templateName4))  ==  (null)) {
          // A new Footer is created under the current component only when no old child named
          // "Footer" exists.
          childTemplateComponent4 = new jetbrains.youtrack.mailbox.notifications.Footer_HtmlTemplateComponent(currentTemplateComponent4, templateName4, templateParameters4);
      } else {
          childTemplateComponent4.setTemplateParameters(templateParameters4);
      }
    } else {
      childTemplateComponent4 = new jetbrains.youtrack.mailbox.notifications.Footer_HtmlTemplateComponent();
      childTemplateComponent4.setTemplateParameters(templateParameters4);
    }
    childTemplateComponent4.setRefName(("Footer"));
        if (((currentTemplateComponent4 = builderContext.getCurrentTemplateComponent()) != null)) {
            currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
        }
    // Builds the footer into the context after every optional block has already been written.
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);

    // Closes the output with an indented, empty line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();


  }

  /**
   * Registers the same children under the same conditions as renderTemplate but writes no markup;
   * the link paragraph has no child component, so nothing here corresponds to it. A child obtained
   * while a current component exists is registered immediately inside that branch. Without one,
   * the child is created through the parameter-map constructor and not registered. Each child then
   * gets buildComponentTree so its own subtree is set up as well.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // component <#hello>

    java.util.Map<String, Object> templateParameters = new StringHashMap();
    // Greeting parameters are computed exactly as in renderTemplate, so the registered child
    // receives the same "fullName".
    templateParameters.put("fullName", ((String) PrimitiveAssociationSemantics.get(((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).user, "fullName", String.class, null)));
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent;

    if ((currentTemplateComponent = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName = ("Hello");
      // Reuse check with the branches swapped relative to renderTemplate: a found old child only
      // gets new parameters, and the else branch creates one.
      if ((childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName))  !=  (null)) {
          childTemplateComponent.setTemplateParameters(templateParameters);
      } else {
          childTemplateComponent = new jetbrains.youtrack.mailbox.notifications.Hello_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
      }
      // Registered under its template name right away, unlike renderTemplate, which sets a
      // reference name first.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the parameters go straight into the constructor instead of a
      // later setTemplateParameters call.
      childTemplateComponent = new jetbrains.youtrack.mailbox.notifications.Hello_HtmlTemplateComponent(templateParameters);
    }
    // Recurses into the child so its own children are registered before the next sibling is
    // handled.
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // if #newUserCreated

    if (newUserCreated) {

    // component <#NewAccountInformation>

    java.util.Map<String, Object> templateParameters1 = new StringHashMap();
    // Condition and parameters match the render pass, so the account child exists in the tree only
    // when it will also be rendered.
    templateParameters1.put("user", ((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).user);
    templateParameters1.put("password", ((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).password);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent1;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1;

    if ((currentTemplateComponent1 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName1 = ("NewAccountInformation");
      if ((childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1))  !=  (null)) {
          childTemplateComponent1.setTemplateParameters(templateParameters1);
      } else {
          childTemplateComponent1 = new jetbrains.youtrack.mailbox.notifications.NewAccountInformation_HtmlTemplateComponent(currentTemplateComponent1, templateName1, templateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new jetbrains.youtrack.mailbox.notifications.NewAccountInformation_HtmlTemplateComponent(templateParameters1);
    }
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

    }

    // component <#NotificationInformation>

    java.util.Map<String, Object> templateParameters2 = new StringHashMap();
    // Unconditional, mirroring the render pass's role value "commenter".
    templateParameters2.put("role", ("commenter"));
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent2;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2;

    if ((currentTemplateComponent2 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName2 = ("NotificationInformation");
      if ((childTemplateComponent2 = builderContext.getOldChildTemplateComponent(templateName2))  !=  (null)) {
          childTemplateComponent2.setTemplateParameters(templateParameters2);
      } else {
          childTemplateComponent2 = new jetbrains.youtrack.mailbox.notifications.NotificationInformation_HtmlTemplateComponent(currentTemplateComponent2, templateName2, templateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new jetbrains.youtrack.mailbox.notifications.NotificationInformation_HtmlTemplateComponent(templateParameters2);
    }
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

    // if #inReplyToMessageText !=  (null)

    if (((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).inReplyToMessageText !=  (null)) {

    // component <#QuotedMessageText>

    java.util.Map<String, Object> templateParameters3 = new StringHashMap();
    // Present in the tree only when the reply text is non-null, matching the render-time check.
    templateParameters3.put("messageText", ((CommentFromEmailSubmitted_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).inReplyToMessageText);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent3;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent3;

    if ((currentTemplateComponent3 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName3 = ("QuotedMessageText");
      if ((childTemplateComponent3 = builderContext.getOldChildTemplateComponent(templateName3))  !=  (null)) {
          childTemplateComponent3.setTemplateParameters(templateParameters3);
      } else {
          childTemplateComponent3 = new jetbrains.youtrack.mailbox.notifications.QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent3, templateName3, templateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new jetbrains.youtrack.mailbox.notifications.QuotedMessageText_HtmlTemplateComponent(templateParameters3);
    }
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);

    }

    // component <#Footer>

    java.util.Map<String, Object> templateParameters4 = new StringHashMap();
    // Footer is registered last in the tree, as it is rendered last.
    templateParameters4.put("ruleMaintainer", ruleMaintainer);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent4;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent4;

    if ((currentTemplateComponent4 = builderContext.getCurrentTemplateComponent())  !=  (null) ) {
      java.lang.String templateName4 = ("Footer");
      if ((childTemplateComponent4 = builderContext.getOldChildTemplateComponent(templateName4))  !=  (null)) {
          childTemplateComponent4.setTemplateParameters(templateParameters4);
      } else {
          childTemplateComponent4 = new jetbrains.youtrack.mailbox.notifications.Footer_HtmlTemplateComponent(currentTemplateComponent4, templateName4, templateParameters4);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new jetbrains.youtrack.mailbox.notifications.Footer_HtmlTemplateComponent(templateParameters4);
    }
    // Completes the tree with the footer's own subtree.
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);


  }

  
  /**
   * The static accessors tolerate a null component. A getter returns null, or false for the
   * boolean, instead of throwing.
   */
  public static Entity get$User(final CommentFromEmailSubmitted_HtmlTemplateComponent self) {
    if (self != null) {
      return self.user;
    }
    return null;
  }

  /**
   * A setter returns the value it stored, so it can sit inside an expression. With a null
   * component nothing is stored and null is returned, even for a non-null value.
   */
  public static Entity set$User(final CommentFromEmailSubmitted_HtmlTemplateComponent self, final Entity value) {
    if (self != null) {
      self.user = value;
      return value;
    }
    return null;
  }
  

  public static Entity get$IssueComment(final CommentFromEmailSubmitted_HtmlTemplateComponent self) {
    if (self != null) {
      return self.issueComment;
    }
    return null;
  }

  /**
   * Same rule: returns value after storing it, or null when self is null.
   */
  public static Entity set$IssueComment(final CommentFromEmailSubmitted_HtmlTemplateComponent self, final Entity value) {
    if (self != null) {
      self.issueComment = value;
      return value;
    }
    return null;
  }
  

  public static String get$Password(final CommentFromEmailSubmitted_HtmlTemplateComponent self) {
    if (self != null) {
      return self.password;
    }
    return null;
  }

  /**
   * With a null self the password is dropped and null is returned.
   */
  public static String set$Password(final CommentFromEmailSubmitted_HtmlTemplateComponent self, final String value) {
    if (self != null) {
      self.password = value;
      return value;
    }
    return null;
  }
  

  /**
   * With a null component this returns false, which cannot be told apart from a stored false.
   */
  public static boolean get$NewUserCreated(final CommentFromEmailSubmitted_HtmlTemplateComponent self) {
    if (self != null) {
      return self.newUserCreated;
    }
    return false;
  }

  /**
   * Returns false for a null component even when value is true, so the result cannot confirm that
   * the flag was written.
   */
  public static boolean set$NewUserCreated(final CommentFromEmailSubmitted_HtmlTemplateComponent self, final boolean value) {
    if (self != null) {
      self.newUserCreated = value;
      return value;
    }
    return false;
  }
  

  /**
   * null here means either a null component or no reply text; both lead to the quoted block being
   * skipped.
   */
  public static List<String> get$InReplyToMessageText(final CommentFromEmailSubmitted_HtmlTemplateComponent self) {
    if (self != null) {
      return self.inReplyToMessageText;
    }
    return null;
  }

  /**
   * Storing null through this helper removes the quoted block from the next build.
   */
  public static List<String> set$InReplyToMessageText(final CommentFromEmailSubmitted_HtmlTemplateComponent self, final List<String> value) {
    if (self != null) {
      self.inReplyToMessageText = value;
      return value;
    }
    return null;
  }
  

  /**
   * Returns the maintainer later handed to Footer, or null when self is null.
   */
  public static Entity get$RuleMaintainer(final CommentFromEmailSubmitted_HtmlTemplateComponent self) {
    if (self != null) {
      return self.ruleMaintainer;
    }
    return null;
  }

  /**
   * The stored entity is what the next build passes to Footer as "ruleMaintainer".
   */
  public static Entity set$RuleMaintainer(final CommentFromEmailSubmitted_HtmlTemplateComponent self, final Entity value) {
    if (self != null) {
      self.ruleMaintainer = value;
      return value;
    }
    return null;
  }
  
}
