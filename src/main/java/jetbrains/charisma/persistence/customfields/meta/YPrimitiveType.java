/*
 * Resolves the primitive type names used by custom-field metadata. TYPES maps base names to Java
 * classes. SIMPLE_CF_TYPES maps extra custom-field type names onto one of those base names.
 * getPrimitiveTypeName normalizes a name to a base name, getPrimitiveTypeClass turns a base name
 * into its class, and getPrimitiveTypes lists the names from both maps.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

@XmlType(name = "primitiveType")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class YPrimitiveType extends YType {
    /**
     * "instant" and "long" both map to Long, so the class alone cannot tell these two types apart.
     */
    private static Map<String, Class> TYPES = MapSequence.fromMapAndKeysArray(new HashMap<String, Class>(),  new String[]{"int", "long", "boolean", "void", "string", "instant"}).withValues(new Class[]{Integer.class, Long.class, Boolean.class, Void.class, String.class, Long.class});
    private static Map<String,String> SIMPLE_CF_TYPES =  MapSequence.fromMapAndKeysArray(new HashMap<String, String>(),  new String[]{"integer","date", "readOnly"}).withValues(new String[]{"int","instant", "string"});

    public YPrimitiveType(){
    }

    public YPrimitiveType(String name) {
        setName(name);
    }

    public static Class getPrimitiveTypeClass(String name) {
        // Accepts base names only; "date" finds no entry here until it has been normalized to
        // "instant" by getPrimitiveTypeName.
        return MapSequence.fromMap(TYPES).get(name);
    }

    public static String getPrimitiveTypeName(String name) {
        // A base name comes back unchanged ("long" stays "long"); otherwise the second map
        // applies, so "date" becomes "instant" and "readOnly" becomes "string".
        return MapSequence.fromMap(TYPES).containsKey(name) ? name : MapSequence.fromMap(SIMPLE_CF_TYPES).get(name);
    }

    public static Iterable<String> getPrimitiveTypes() {
        // The key sets do not overlap, so the union yields nine names.
        return SetSequence.fromSet(MapSequence.fromMap(TYPES).keySet()).union(SetSequence.fromSet(MapSequence.fromMap(SIMPLE_CF_TYPES).keySet()));
    }
}
