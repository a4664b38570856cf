/*
 * Builds an HTML notification about a command that failed. It composes child templates in a fixed
 * order: FailureHeader, BadCommandList, FailureFooter, and QuotedMessageText only when
 * inReplyToMessageText is non-null. Callers fill the four fields through the chainable append$
 * methods or the static set$ helpers before the component is built. renderTemplate and
 * doBuildComponentTree walk the same sequence. For each child they put field values into a fresh
 * parameter map, reuse the same-named child from the previous build when the context has one, or
 * create a new one, register it under the current component, and build it. Most field reads go
 * through a cast of the context's current template component, so that component must be an
 * instance of this class.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class BadCommandNotification_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Passed to FailureHeader under the key "userFullName".
   */
  private String userFullName;
  /**
   * Passed to BadCommandList as "fromEmail", where it is escaped and shown as the sender.
   */
  private String fromEmail;
  /**
   * Passed to BadCommandList as "commandList"; the list template dereferences it, so it must be
   * set before building.
   */
  private ICommandList commandList;
  /**
   * Null skips the quoted-message section entirely; any non-null list, even an empty one, is
   * passed to QuotedMessageText as "messageText".
   */
  private List<String> inReplyToMessageText;


  public BadCommandNotification_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Parent template component
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public BadCommandNotification_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    // Parent template component
    super(null, parentTemplateComponent, templateName);
  }

  public BadCommandNotification_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    // Action controller
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadCommandNotification_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Action controller and parent template component
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadCommandNotification_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadCommandNotification", templateParameters);
  }
  
  public BadCommandNotification_HtmlTemplateComponent() {
    // Default constructor
    super(null, null, "BadCommandNotification");
  }
  
  /**
   * Returns this so the fields can be chained, e.g. new
   * BadCommandNotification_HtmlTemplateComponent().append$UserFullName(name).append$FromEmail(addr).
   */
  public BadCommandNotification_HtmlTemplateComponent append$UserFullName (String userFullName) {
    this.userFullName = userFullName;
    return this;
  }

  public BadCommandNotification_HtmlTemplateComponent append$FromEmail (String fromEmail) {
    this.fromEmail = fromEmail;
    return this;
  }

  public BadCommandNotification_HtmlTemplateComponent append$CommandList (ICommandList commandList) {
    this.commandList = commandList;
    return this;
  }

  public BadCommandNotification_HtmlTemplateComponent append$InReplyToMessageText (List<String> inReplyToMessageText) {
    this.inReplyToMessageText = inReplyToMessageText;
    return this;
  }

  /**
   * Writes the children's output in call order, so the header, list, footer and optional quote
   * appear in that order in the result.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext tBuilderContext) {

    // Appending template to page
    Map<String,Object> FailureHeaderParameters = new StringHashMap();
    
    // The value is read from the context's current component after a cast, not from this; if that
    // component is of another class, the cast throws ClassCastException.
    FailureHeaderParameters.put("userFullName", ((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).userFullName);

    TemplateComponent parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

    TemplateComponent FailureHeaderTemplateComponent;

    if (parentTemplateComponent != null) {
      String templateName = "FailureHeader";
      // Looking up the old child by name lets a rebuild keep the existing component instance and
      // replace only its parameter map.
      FailureHeaderTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

      if (FailureHeaderTemplateComponent == null) {
        FailureHeaderTemplateComponent = new FailureHeader_HtmlTemplateComponent(parentTemplateComponent, templateName, FailureHeaderParameters);
      } else {
        FailureHeaderTemplateComponent.setTemplateParameters(FailureHeaderParameters);
      }
    } else {
      // Root template component
      FailureHeaderTemplateComponent = new FailureHeader_HtmlTemplateComponent();
      // With no current component there is no parent to attach to, so the no-argument constructor
      // is used and the parameters are set afterwards.
      FailureHeaderTemplateComponent.setTemplateParameters(FailureHeaderParameters);
    }

    // The ref name matches the template name used for the lookup at 204.
    FailureHeaderTemplateComponent.setRefName("FailureHeader");

    TemplateComponent parentTemplateComponentForAddingChildComponent = tBuilderContext.getCurrentTemplateComponent();

    if (parentTemplateComponentForAddingChildComponent != null) {
      // Registration happens only when a current component exists; root-level children are built
      // without being attached anywhere.
      parentTemplateComponentForAddingChildComponent.addChildTemplateComponent(FailureHeaderTemplateComponent.getTemplateName(), FailureHeaderTemplateComponent);
    }
    // The header is built into the shared context before the list is prepared, which fixes its
    // position at the top of the output.
    TemplateComponent.buildTemplateComponent(FailureHeaderTemplateComponent, tBuilderContext);

    // Appending template to page
    Map<String,Object> BadCommandListParameters = new StringHashMap();
    
    // commandList is taken from this directly, while fromEmail on the next line goes through the
    // current component; the two agree when the current component is this instance.
    BadCommandListParameters.put("commandList", this.commandList);
    // Together with commandList, this forms both keys that BadCommandList reads, "commandList" and
    // "fromEmail".
    BadCommandListParameters.put("fromEmail", ((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).fromEmail);

    parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

    TemplateComponent BadCommandListTemplateComponent;

    if (parentTemplateComponent != null) {
      String templateName = "BadCommandList";
      BadCommandListTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

      if (BadCommandListTemplateComponent == null) {
        BadCommandListTemplateComponent = new BadCommandList_HtmlTemplateComponent(parentTemplateComponent, templateName, BadCommandListParameters);
      } else {
        BadCommandListTemplateComponent.setTemplateParameters(BadCommandListParameters);
      }
    } else {
      // Root template component
      BadCommandListTemplateComponent = new BadCommandList_HtmlTemplateComponent();
      BadCommandListTemplateComponent.setTemplateParameters(BadCommandListParameters);
    }

    BadCommandListTemplateComponent.setRefName("BadCommandList");

    parentTemplateComponentForAddingChildComponent = tBuilderContext.getCurrentTemplateComponent();

    if (parentTemplateComponentForAddingChildComponent != null) {
      parentTemplateComponentForAddingChildComponent.addChildTemplateComponent(BadCommandListTemplateComponent.getTemplateName(), BadCommandListTemplateComponent);
    }
    // The list is rendered between the header and the footer.
    TemplateComponent.buildTemplateComponent(BadCommandListTemplateComponent, tBuilderContext);

    // Appending template to page
    Map<String,Object> FailureFooterParameters = new StringHashMap();
    

    // FailureFooter receives an empty parameter map, so its content does not depend on any field
    // of this component.
    parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

    TemplateComponent FailureFooterTemplateComponent;

    if (parentTemplateComponent != null) {
      String templateName = "FailureFooter";
      FailureFooterTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

      if (FailureFooterTemplateComponent == null) {
        FailureFooterTemplateComponent = new FailureFooter_HtmlTemplateComponent(parentTemplateComponent, templateName, FailureFooterParameters);
      } else {
        FailureFooterTemplateComponent.setTemplateParameters(FailureFooterParameters);
      }
    } else {
      // Root template component
      FailureFooterTemplateComponent = new FailureFooter_HtmlTemplateComponent();
      FailureFooterTemplateComponent.setTemplateParameters(FailureFooterParameters);
    }

    FailureFooterTemplateComponent.setRefName("FailureFooter");

    parentTemplateComponentForAddingChildComponent = tBuilderContext.getCurrentTemplateComponent();

    if (parentTemplateComponentForAddingChildComponent != null) {
      parentTemplateComponentForAddingChildComponent.addChildTemplateComponent(FailureFooterTemplateComponent.getTemplateName(), FailureFooterTemplateComponent);
    }
    // After this call the three fixed sections have been written; only the conditional quote
    // remains.
    TemplateComponent.buildTemplateComponent(FailureFooterTemplateComponent, tBuilderContext);


    // Condition
    if (((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).inReplyToMessageText != null) {

      // Appending template to page
      tBuilderContext.appendIndent();
      // Only this child is wrapped in an extra indent before it and a newline at 330 after it; the
      // other three children are built without surrounding whitespace.
      Map<String,Object> QuotedMessageTextParameters = new StringHashMap();
      
      // The whole list of quoted lines is handed over as one value; splitting or formatting the
      // lines is left to QuotedMessageText.
      QuotedMessageTextParameters.put("messageText", ((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).inReplyToMessageText);

      parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

      TemplateComponent QuotedMessageTextTemplateComponent;

      if (parentTemplateComponent != null) {
        String templateName = "QuotedMessageText";
        QuotedMessageTextTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

        if (QuotedMessageTextTemplateComponent == null) {
          QuotedMessageTextTemplateComponent = new QuotedMessageText_HtmlTemplateComponent(parentTemplateComponent, templateName, QuotedMessageTextParameters);
        } else {
          QuotedMessageTextTemplateComponent.setTemplateParameters(QuotedMessageTextParameters);
        }
      } else {
        // Root template component
        QuotedMessageTextTemplateComponent = new QuotedMessageText_HtmlTemplateComponent();
        QuotedMessageTextTemplateComponent.setTemplateParameters(QuotedMessageTextParameters);
      }

      QuotedMessageTextTemplateComponent.setRefName("QuotedMessageText");

      parentTemplateComponentForAddingChildComponent = tBuilderContext.getCurrentTemplateComponent();

      if (parentTemplateComponentForAddingChildComponent != null) {
        parentTemplateComponentForAddingChildComponent.addChildTemplateComponent(QuotedMessageTextTemplateComponent.getTemplateName(), QuotedMessageTextTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(QuotedMessageTextTemplateComponent, tBuilderContext);

      // The newline closes the line started by the appendIndent before the quoted block.
      tBuilderContext.appendNewLine();
    }
    // Condition end
  }

  /**
   * Repeats the child sequence and condition of renderTemplate but calls buildComponentTree
   * instead of buildTemplateComponent. Here a child is attached inside the branch where a parent
   * exists, and a root child is created with the parameter-map constructor rather than set
   * afterwards.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext tBuilderContext) {
    // Appending template to page
    Map<String,Object> FailureHeaderParameters = new StringHashMap();
    
    FailureHeaderParameters.put("userFullName", ((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).userFullName);

    TemplateComponent parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

    TemplateComponent FailureHeaderTemplateComponent;

    if (parentTemplateComponent != null) {
      String templateName = "FailureHeader";
      FailureHeaderTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

      if (FailureHeaderTemplateComponent != null) {
        FailureHeaderTemplateComponent.setTemplateParameters(FailureHeaderParameters);
      } else {
        FailureHeaderTemplateComponent = new FailureHeader_HtmlTemplateComponent(parentTemplateComponent, templateName, FailureHeaderParameters);
      }
      // The child is added under the same parent that was checked for non-null just above, so no
      // second lookup of the current component is needed here.
      parentTemplateComponent.addChildTemplateComponent(FailureHeaderTemplateComponent.getTemplateName(), FailureHeaderTemplateComponent);
    } else {
      // Root template component
      FailureHeaderTemplateComponent = new FailureHeader_HtmlTemplateComponent(FailureHeaderParameters);
    }

    // The header subtree is built before the next child is prepared, matching the order used in
    // renderTemplate.
    TemplateComponent.buildComponentTree(FailureHeaderTemplateComponent, tBuilderContext);

    // Appending template to page
    Map<String,Object> BadCommandListParameters = new StringHashMap();
    
    // As in renderTemplate, commandList is read from this while fromEmail is read through the cast
    // current component.
    BadCommandListParameters.put("commandList", this.commandList);
    BadCommandListParameters.put("fromEmail", ((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).fromEmail);

    parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

    TemplateComponent BadCommandListTemplateComponent;

    if (parentTemplateComponent != null) {
      String templateName = "BadCommandList";
      BadCommandListTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

      if (BadCommandListTemplateComponent != null) {
        BadCommandListTemplateComponent.setTemplateParameters(BadCommandListParameters);
      } else {
        BadCommandListTemplateComponent = new BadCommandList_HtmlTemplateComponent(parentTemplateComponent, templateName, BadCommandListParameters);
      }
      parentTemplateComponent.addChildTemplateComponent(BadCommandListTemplateComponent.getTemplateName(), BadCommandListTemplateComponent);
    } else {
      // Root template component
      BadCommandListTemplateComponent = new BadCommandList_HtmlTemplateComponent(BadCommandListParameters);
    }

    TemplateComponent.buildComponentTree(BadCommandListTemplateComponent, tBuilderContext);

    // Appending template to page
    Map<String,Object> FailureFooterParameters = new StringHashMap();
    

    // FailureFooter again gets an empty parameter map.
    parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

    TemplateComponent FailureFooterTemplateComponent;

    if (parentTemplateComponent != null) {
      String templateName = "FailureFooter";
      FailureFooterTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

      if (FailureFooterTemplateComponent != null) {
        FailureFooterTemplateComponent.setTemplateParameters(FailureFooterParameters);
      } else {
        FailureFooterTemplateComponent = new FailureFooter_HtmlTemplateComponent(parentTemplateComponent, templateName, FailureFooterParameters);
      }
      parentTemplateComponent.addChildTemplateComponent(FailureFooterTemplateComponent.getTemplateName(), FailureFooterTemplateComponent);
    } else {
      // Root template component
      FailureFooterTemplateComponent = new FailureFooter_HtmlTemplateComponent(FailureFooterParameters);
    }

    // The footer subtree is built before the optional quote, so the child order matches the
    // rendered output.
    TemplateComponent.buildComponentTree(FailureFooterTemplateComponent, tBuilderContext);


    // Condition
    if (((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).inReplyToMessageText != null) {

      // Appending template to page
      Map<String,Object> QuotedMessageTextParameters = new StringHashMap();
      
      // The null check on the enclosing condition keeps this child out of the tree when there is
      // no replied-to message, which matches renderTemplate.
      QuotedMessageTextParameters.put("messageText", ((BadCommandNotification_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).inReplyToMessageText);

      parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();

      TemplateComponent QuotedMessageTextTemplateComponent;

      if (parentTemplateComponent != null) {
        String templateName = "QuotedMessageText";
        QuotedMessageTextTemplateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);

        if (QuotedMessageTextTemplateComponent != null) {
          QuotedMessageTextTemplateComponent.setTemplateParameters(QuotedMessageTextParameters);
        } else {
          QuotedMessageTextTemplateComponent = new QuotedMessageText_HtmlTemplateComponent(parentTemplateComponent, templateName, QuotedMessageTextParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(QuotedMessageTextTemplateComponent.getTemplateName(), QuotedMessageTextTemplateComponent);
      } else {
        // Root template component
        QuotedMessageTextTemplateComponent = new QuotedMessageText_HtmlTemplateComponent(QuotedMessageTextParameters);
      }

      // Unlike renderTemplate, no indent or newline is appended around this child, since this pass
      // writes no output.
      TemplateComponent.buildComponentTree(QuotedMessageTextTemplateComponent, tBuilderContext);
    }
    // Condition end
  }

  /**
   * Null-safe static read; a null target returns null instead of throwing.
   */
  public static String get$UserFullName(BadCommandNotification_HtmlTemplateComponent target) {
    if (target != null) {
      return target.userFullName;
    } else {
      return null;
    }
  }

  /**
   * Assigns and returns the new value; a null target assigns nothing and returns null, so a null
   * result can mean either case.
   */
  public static String set$UserFullName(BadCommandNotification_HtmlTemplateComponent target, String userFullName) {
    if (target != null) {
      target.userFullName = userFullName;
      return userFullName;
    } else {
      return null;
    }
  }

  /**
   * Returns null for a null target, otherwise the stored sender address.
   */
  public static String get$FromEmail(BadCommandNotification_HtmlTemplateComponent target) {
    if (target != null) {
      return target.fromEmail;
    } else {
      return null;
    }
  }

  /**
   * Same null handling as set$UserFullName: with a null target nothing is stored.
   */
  public static String set$FromEmail(BadCommandNotification_HtmlTemplateComponent target, String fromEmail) {
    if (target != null) {
      target.fromEmail = fromEmail;
      return fromEmail;
    } else {
      return null;
    }
  }

  /**
   * A null result can mean a null target or an unset list.
   */
  public static ICommandList get$CommandList(BadCommandNotification_HtmlTemplateComponent target) {
    if (target != null) {
      return target.commandList;
    } else {
      return null;
    }
  }

  /**
   * The assigned list must be non-null before a build, because BadCommandList dereferences it.
   */
  public static ICommandList set$CommandList(BadCommandNotification_HtmlTemplateComponent target, ICommandList commandList) {
    if (target != null) {
      target.commandList = commandList;
      return commandList;
    } else {
      return null;
    }
  }

  /**
   * A null result here also turns off the quoted section at build time.
   */
  public static List<String> get$InReplyToMessageText(BadCommandNotification_HtmlTemplateComponent target) {
    if (target != null) {
      return target.inReplyToMessageText;
    } else {
      return null;
    }
  }

  /**
   * Setting null on a non-null target removes the QuotedMessageText child from later builds.
   */
  public static List<String> set$InReplyToMessageText(BadCommandNotification_HtmlTemplateComponent target, List<String> inReplyToMessageText) {
    if (target != null) {
      target.inReplyToMessageText = inReplyToMessageText;
      return inReplyToMessageText;
    } else {
      return null;
    }
  }

}
