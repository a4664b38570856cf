/*
 * Converts a TeamCity BuildTypeRef to and from its id string. toString yields the ref's id, and
 * fromString builds a new ref that holds only that id.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter extends FixedClassConverter {

    public Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter() {
        super(BuildTypeRef.class);
    }

    public String toString(Object value) {
        return doToString(((BuildTypeRef) value));
    }

    private String doToString(BuildTypeRef value) {
        return value.id;
    }

    public Object fromString(String typeName, String valueAsString) {
        // Empty input is treated like null, so an empty string gives null rather than a ref with
        // an empty id.
        if ("".equals(valueAsString)) {
            valueAsString = null;
        }
        if (valueAsString == null) {
            return null;
        }
        BuildTypeRef pr = new BuildTypeRef();
        pr.id = valueAsString;
        return pr;
    }
}
