/*
 * Converts a TeamCity ProjectRef to and from its id string. toString yields the ref's id, and
 * fromString builds a new ref that holds only that id.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_buildServer_server_rest_data_ProjectRefConverter extends FixedClassConverter {

    public Jetbrains_buildServer_server_rest_data_ProjectRefConverter() {
        super(ProjectRef.class);
    }

    public String toString(Object value) {
        return doToString(((ProjectRef) value));
    }

    private String doToString(ProjectRef value) {
        return value.id;
    }

    public Object fromString(String typeName, String valueAsString) {
        // An empty string counts as null, so fromString returns null instead of a ref with an
        // empty id.
        if ("".equals(valueAsString)) {
            valueAsString = null;
        }
        if (valueAsString == null) {
            return null;
        }
        ProjectRef pr = new ProjectRef();
        pr.id = valueAsString;
        return pr;
    }
}
