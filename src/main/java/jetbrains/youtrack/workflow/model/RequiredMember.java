package jetbrains.youtrack.workflow.model;

/**
 * A field a rule relies on, by name; for a state machine, its state field.
 */
public class RequiredMember {
  private final String name;

  public RequiredMember(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
