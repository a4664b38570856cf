/*
 * Bundles the three parts of a command-field reply (styled underline, suggestions and the list of
 * runnable commands) into one JAXB root element named underlineAndSuggest, so one response carries
 * all three. The three-argument constructor fills each field through its own eval method, and the
 * getters read the fields back.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder writes the children as commands, suggest, underline, which is not the field order;
 * changing it changes the element order that clients receive.
 */
@XmlRootElement(
  name = "underlineAndSuggest"
)@XmlType(
  name = "JaxbUnderlineAndSuggestAndCommands",
  propOrder = {"commands", "suggest", "underline"}
)public class JaxbUnderlineAndSuggestAndCommands {
  @XmlElement(
    name = "underline"
  )private JaxbUnderline underline;
  @XmlElement(
    name = "suggest"
  )private JaxbSuggest suggest;
  @XmlElement(
    name = "commands"
  )private JaxbCommands commands;

  // JAXB needs a no-argument constructor to create instances; this one leaves all three fields
  // null.
  public JaxbUnderlineAndSuggestAndCommands() {
  }

  // Each eval method returns its own argument unchanged and ignores the other two, so every field
  // holds exactly the object passed in, null included.
  public JaxbUnderlineAndSuggestAndCommands(JaxbUnderline underline, JaxbSuggest suggest, JaxbCommands commands) {
    this.underline = evalUnderline(underline, suggest, commands);
    this.suggest = evalSuggest(underline, suggest, commands);
    this.commands = evalCommands(underline, suggest, commands);
  }

  public JaxbUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }

  public JaxbCommands getCommands() {
    return commands;
  }

  private JaxbUnderline evalUnderline(JaxbUnderline underline, JaxbSuggest suggest, JaxbCommands commands) {
    return underline;
  }

  private JaxbSuggest evalSuggest(JaxbUnderline underline, JaxbSuggest suggest, JaxbCommands commands) {
    return suggest;
  }

  private JaxbCommands evalCommands(JaxbUnderline underline, JaxbSuggest suggest, JaxbCommands commands) {
    return commands;
  }
}
