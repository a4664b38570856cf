package jetbrains.charisma.smartui.panel.links;

/**
 * What the links panel keeps of an issue link type: whether it is directed, its names, and how
 * many links of the type were left out on each side.
 */
public class LinkType {
  public final boolean directed;
  public final String name;
  public final String inwardName;
  public final String outwardName;
  public int moreOutward;
  public int moreInward;

  public LinkType(boolean directed, String name, String inwardName, String outwardName) {
    this.directed = directed;
    this.name = name;
    this.inwardName = inwardName;
    this.outwardName = outwardName;
  }
}
