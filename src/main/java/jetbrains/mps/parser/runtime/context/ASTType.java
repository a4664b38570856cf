package jetbrains.mps.parser.runtime.context;

/**
 * Names a kind of AST node. Types are compared by identity; T is the node class of that kind.
 */
public class ASTType<T extends ASTNode> {
  private final String name;

  public ASTType(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
