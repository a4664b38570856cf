package jetbrains.youtrack.workflow.model;

/**
 * A named event of a state machine. Events are equal by name, so new Event("fix") finds the
 * transitions added for any event called "fix", a TimeEvent included.
 */
public class Event {
  private final String name;

  public Event(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof Event && name.equals(((Event) object).getName());
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
