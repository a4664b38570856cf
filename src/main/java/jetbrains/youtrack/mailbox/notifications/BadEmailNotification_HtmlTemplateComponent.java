/*
 * Builds the HTML body of a notification about an email address that couldn't be resolved. It does
 * this by composing child template components in a fixed order: a failure header given the user's
 * full name, a bad-email paragraph given the sender address, and a failure footer with no
 * parameters. A quoted-message block is added only when reply text is set. Callers fill the three
 * fields first, through the chained append$ setters or the static set$ helpers. Both
 * renderTemplate and doBuildComponentTree read those fields back through the builder context's
 * current component. Each pass reuses a child that the context already holds under the same name,
 * giving it fresh parameters, and only constructs a new child when none exists. renderTemplate
 * also writes indentation and line breaks around the quoted block and builds with
 * buildTemplateComponent, while doBuildComponentTree only assembles the tree through
 * buildComponentTree.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class BadEmailNotification_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Passed to the header child under the parameter key "userFullName"; it may be null, since
   * nothing here checks it.
   */
  private String userFullName;
  /**
   * Passed to the bad-email child under the key "email", which is the key
   * BadEmail_HtmlTemplateComponent reads back.
   */
  private String fromEmail;
  /**
   * The quoted block depends only on this being non-null, so an empty list still produces that
   * block; null leaves it out entirely.
   */
  private List<String> inReplyToMessageText;

  /**
   * These constructors differ only in which of action controller and parent they forward; the two
   * without a template name use the fixed name "BadEmailNotification".
   */
  public BadEmailNotification_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  public BadEmailNotification_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadEmailNotification_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadEmailNotification_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  public BadEmailNotification_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadEmailNotification", templateParameters);
  }

  public BadEmailNotification_HtmlTemplateComponent() {
    super(null, null, "BadEmailNotification");
  }

  /**
   * Each append$ setter returns this so calls can be chained, e.g. new
   * BadEmailNotification_HtmlTemplateComponent().append$UserFullName(name).append$FromEmail(addr).
   */
  public BadEmailNotification_HtmlTemplateComponent append$UserFullName(String aUserFullName) {
    this.userFullName = aUserFullName;
    return this;
  }

  public BadEmailNotification_HtmlTemplateComponent append$FromEmail(String aFromEmail) {
    this.fromEmail = aFromEmail;
    return this;
  }

  /**
   * Keeps the given list reference as is; later changes to that list are seen when the template is
   * built.
   */
  public BadEmailNotification_HtmlTemplateComponent append$InReplyToMessageText(List<String> anInReplyToMessageText) {
    this.inReplyToMessageText = anInReplyToMessageText;
    return this;
  }

  /**
   * Writes the four sections in order header, bad email, footer, then quoted text, so any quoted
   * original message appears after the footer.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> varParams, final TBuilderContext builderContext) {
    final Map<String, Object> $params$1 = new StringHashMap();
    $params$1.put("userFullName",
                  ((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userFullName);
    TemplateComponent tmplComponent$1 = null;
    TemplateComponent parentComponent$1 = builderContext.getCurrentTemplateComponent();
    // With a parent, a child named "FailureHeader" that the context already holds is reused with
    // the new parameters, otherwise one is created under that parent; without a parent, a
    // standalone header is made and never attached.
    if (parentComponent$1 != null) {
      String str$1 = "FailureHeader";
      tmplComponent$1 = builderContext.getOldChildTemplateComponent(str$1);
      if (tmplComponent$1 == null) {
        tmplComponent$1 = new FailureHeader_HtmlTemplateComponent(parentComponent$1, str$1, $params$1);
      } else {
        tmplComponent$1.setTemplateParameters($params$1);
      }
    } else {
      tmplComponent$1 = new FailureHeader_HtmlTemplateComponent();
      tmplComponent$1.setTemplateParameters($params$1);
    }
    // The ref name is set on every path, whether the child is reused, newly attached or
    // standalone.
    tmplComponent$1.setRefName("FailureHeader");
    parentComponent$1 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$1 != null) {
      // Registers the child with the parent under the child's own template name, so it is there
      // for later lookups by name.
      parentComponent$1.addChildTemplateComponent(tmplComponent$1.getTemplateName(), tmplComponent$1);
    }
    // Builds the header into the same context before the next section starts, which is what fixes
    // the output order.
    TemplateComponent.buildTemplateComponent(tmplComponent$1, builderContext);

    // Same pattern as the header, with the sender address as the only parameter.
    final Map<String, Object> $params$2 = new StringHashMap();
    $params$2.put("email",
                  ((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).fromEmail);
    TemplateComponent tmplComponent$2 = null;
    TemplateComponent parentComponent$2 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$2 != null) {
      String str$2 = "BadEmail";
      tmplComponent$2 = builderContext.getOldChildTemplateComponent(str$2);
      if (tmplComponent$2 == null) {
        tmplComponent$2 = new BadEmail_HtmlTemplateComponent(parentComponent$2, str$2, $params$2);
      } else {
        tmplComponent$2.setTemplateParameters($params$2);
      }
    } else {
      tmplComponent$2 = new BadEmail_HtmlTemplateComponent();
      tmplComponent$2.setTemplateParameters($params$2);
    }
    tmplComponent$2.setRefName("BadEmail");
    parentComponent$2 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$2 != null) {
      parentComponent$2.addChildTemplateComponent(tmplComponent$2.getTemplateName(), tmplComponent$2);
    }
    TemplateComponent.buildTemplateComponent(tmplComponent$2, builderContext);

    // The footer gets an empty parameter map, so it depends on nothing in this component's fields.
    final Map<String, Object> $params$3 = new StringHashMap();
    TemplateComponent tmplComponent$3 = null;
    TemplateComponent parentComponent$3 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$3 != null) {
      String str$3 = "FailureFooter";
      tmplComponent$3 = builderContext.getOldChildTemplateComponent(str$3);
      if (tmplComponent$3 == null) {
        tmplComponent$3 = new FailureFooter_HtmlTemplateComponent(parentComponent$3, str$3, $params$3);
      } else {
        tmplComponent$3.setTemplateParameters($params$3);
      }
    } else {
      tmplComponent$3 = new FailureFooter_HtmlTemplateComponent();
      tmplComponent$3.setTemplateParameters($params$3);
    }
    tmplComponent$3.setRefName("FailureFooter");
    parentComponent$3 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$3 != null) {
      parentComponent$3.addChildTemplateComponent(tmplComponent$3.getTemplateName(), tmplComponent$3);
    }
    TemplateComponent.buildTemplateComponent(tmplComponent$3, builderContext);

    // Only a null check guards this block, so for example an empty list still yields the indent,
    // an empty quoted component and a newline.
    if (((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText != null) {
      // The indent before the quoted component and the newline after it are written only in this
      // pass; doBuildComponentTree has neither.
      builderContext.appendIndent();

      final Map<String, Object> $params$4 = new StringHashMap();
      $params$4.put("messageText",
                    ((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText);
      TemplateComponent tmplComponent$4 = null;
      TemplateComponent parentComponent$4 = builderContext.getCurrentTemplateComponent();
      if (parentComponent$4 != null) {
        String str$4 = "QuotedMessageText";
        tmplComponent$4 = builderContext.getOldChildTemplateComponent(str$4);
        if (tmplComponent$4 == null) {
          tmplComponent$4 = new QuotedMessageText_HtmlTemplateComponent(parentComponent$4, str$4, $params$4);
        } else {
          tmplComponent$4.setTemplateParameters($params$4);
        }
      } else {
        tmplComponent$4 = new QuotedMessageText_HtmlTemplateComponent();
        tmplComponent$4.setTemplateParameters($params$4);
      }
      tmplComponent$4.setRefName("QuotedMessageText");
      parentComponent$4 = builderContext.getCurrentTemplateComponent();
      if (parentComponent$4 != null) {
        parentComponent$4.addChildTemplateComponent(tmplComponent$4.getTemplateName(), tmplComponent$4);
      }
      TemplateComponent.buildTemplateComponent(tmplComponent$4, builderContext);

      builderContext.appendNewLine();
    }

  }

  /**
   * Mirrors renderTemplate's children, names, parameters and null condition but emits no text. It
   * reuses or creates each child the same way, checking for an existing child first.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> varParams, final TBuilderContext builderContext) {
    final Map<String, Object> $params$1 = new StringHashMap();
    $params$1.put("userFullName",
                  ((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userFullName);
    TemplateComponent tmplComponent$1 = null;
    TemplateComponent parentComponent$1 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$1 != null) {
      String str$1 = "FailureHeader";
      tmplComponent$1 = builderContext.getOldChildTemplateComponent(str$1);
      if (tmplComponent$1 != null) {
        tmplComponent$1.setTemplateParameters($params$1);
      } else {
        tmplComponent$1 = new FailureHeader_HtmlTemplateComponent(parentComponent$1, str$1, $params$1);
      }
      // In this pass the child is attached right after it is found or created, without the parent
      // being read from the context a second time.
      parentComponent$1.addChildTemplateComponent(tmplComponent$1.getTemplateName(), tmplComponent$1);

    } else {
      // Without a parent, the parameters go through the constructor rather than a later
      // setTemplateParameters call, and nothing is attached.
      tmplComponent$1 = new FailureHeader_HtmlTemplateComponent($params$1);
    }
    // buildComponentTree, not buildTemplateComponent, so this pass only recurses into the child's
    // tree.
    TemplateComponent.buildComponentTree(tmplComponent$1, builderContext);

    final Map<String, Object> $params$2 = new StringHashMap();
    $params$2.put("email",
                  ((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).fromEmail);
    TemplateComponent tmplComponent$2 = null;
    TemplateComponent parentComponent$2 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$2 != null) {
      String str$2 = "BadEmail";
      tmplComponent$2 = builderContext.getOldChildTemplateComponent(str$2);
      if (tmplComponent$2 != null) {
        tmplComponent$2.setTemplateParameters($params$2);
      } else {
        tmplComponent$2 = new BadEmail_HtmlTemplateComponent(parentComponent$2, str$2, $params$2);
      }
      parentComponent$2.addChildTemplateComponent(tmplComponent$2.getTemplateName(), tmplComponent$2);

    } else {
      tmplComponent$2 = new BadEmail_HtmlTemplateComponent($params$2);
    }
    TemplateComponent.buildComponentTree(tmplComponent$2, builderContext);

    final Map<String, Object> $params$3 = new StringHashMap();
    TemplateComponent tmplComponent$3 = null;
    TemplateComponent parentComponent$3 = builderContext.getCurrentTemplateComponent();
    if (parentComponent$3 != null) {
      String str$3 = "FailureFooter";
      tmplComponent$3 = builderContext.getOldChildTemplateComponent(str$3);
      if (tmplComponent$3 != null) {
        tmplComponent$3.setTemplateParameters($params$3);
      } else {
        tmplComponent$3 = new FailureFooter_HtmlTemplateComponent(parentComponent$3, str$3, $params$3);
      }
      parentComponent$3.addChildTemplateComponent(tmplComponent$3.getTemplateName(), tmplComponent$3);

    } else {
      tmplComponent$3 = new FailureFooter_HtmlTemplateComponent($params$3);
    }
    TemplateComponent.buildComponentTree(tmplComponent$3, builderContext);

    // The same null-only condition as in renderTemplate, so both passes include or skip the quoted
    // block together.
    if (((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText != null) {

      final Map<String, Object> $params$4 = new StringHashMap();
      $params$4.put("messageText",
                    ((BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inReplyToMessageText);
      TemplateComponent tmplComponent$4 = null;
      TemplateComponent parentComponent$4 = builderContext.getCurrentTemplateComponent();
      if (parentComponent$4 != null) {
        String str$4 = "QuotedMessageText";
        tmplComponent$4 = builderContext.getOldChildTemplateComponent(str$4);
        if (tmplComponent$4 != null) {
          tmplComponent$4.setTemplateParameters($params$4);
        } else {
          tmplComponent$4 = new QuotedMessageText_HtmlTemplateComponent(parentComponent$4, str$4, $params$4);
        }
        parentComponent$4.addChildTemplateComponent(tmplComponent$4.getTemplateName(), tmplComponent$4);

      } else {
        tmplComponent$4 = new QuotedMessageText_HtmlTemplateComponent($params$4);
      }
      TemplateComponent.buildComponentTree(tmplComponent$4, builderContext);

    }

  }

  /**
   * The static accessors are null-tolerant: a getter returns null for a null instance, rather than
   * throwing.
   */
  public static String get$UserFullName(BadEmailNotification_HtmlTemplateComponent _instance) {
    if (_instance != null) {
      return _instance.userFullName;
    }
    return null;
  }

  /**
   * Returns the value it stored; with a null instance nothing is stored and null is returned, even
   * if value was non-null.
   */
  public static String set$UserFullName(BadEmailNotification_HtmlTemplateComponent _instance, String value) {
    if (_instance != null) {
      _instance.userFullName = value;
      return value;
    }
    return null;
  }

  public static String get$FromEmail(BadEmailNotification_HtmlTemplateComponent _instance) {
    if (_instance != null) {
      return _instance.fromEmail;
    }
    return null;
  }

  public static String set$FromEmail(BadEmailNotification_HtmlTemplateComponent _instance, String value) {
    if (_instance != null) {
      _instance.fromEmail = value;
      return value;
    }
    return null;
  }

  /**
   * Returns the stored list reference itself, not a copy.
   */
  public static List<String> get$InReplyToMessageText(BadEmailNotification_HtmlTemplateComponent _instance) {
    if (_instance != null) {
      return _instance.inReplyToMessageText;
    }
    return null;
  }

  public static List<String> set$InReplyToMessageText(BadEmailNotification_HtmlTemplateComponent _instance, List<String> value) {
    if (_instance != null) {
      _instance.inReplyToMessageText = value;
      return value;
    }
    return null;
  }
}
