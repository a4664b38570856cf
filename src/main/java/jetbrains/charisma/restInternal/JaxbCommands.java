/*
 * Wraps a list of command strings for XML or JSON output, one command element per string.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * The commands found in a command text, each as a <command> element.
 */
@XmlRootElement(name = "commands")
@XmlType(name = "JaxbCommands", propOrder = {"command"})
public class JaxbCommands {
  @XmlElement(name = "command")
  private List<String> command;

  public JaxbCommands() {
  }

  public JaxbCommands(Iterable<String> commands) {
    // Fills a new ArrayList from the iterable's values; the empty constructor leaves the list null
    // until JAXB sets it while reading.
    this.command = ListSequence.fromListWithValues(new ArrayList<String>(), commands);
  }

  public List<String> getCommand() {
    return this.command;
  }
}
