/*
 * Three reporter filter choices, each carrying its display text in description.
 */
package jetbrains.charisma.smartadmin.user2;

public enum ReporterFilter {

    ALL("Show all"), REPORTERS_ONLY("Show reporters only"), NO_REPORTERS("Hide reporters");

    public String description;

    ReporterFilter(String description) {
        this.description = description;
    }

}
