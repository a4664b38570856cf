/*
 * Describes how many values a custom field may hold, as a JAXB type with a single name attribute.
 * Four shared instances cover "0..1", "1", "0..*" and "1..*". CONSTS maps lookup keys to those
 * instances. isMultiple compares names, so any instance whose name matches counts, not only the
 * shared ones.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.MapSequence;

@XmlType
@XmlAccessorType(value = XmlAccessType.FIELD)
public class YCardinality {
    public static YCardinality _0_1 = new YCardinality("0..1");
    public static YCardinality _1 =  new YCardinality("1");
    public static YCardinality _0_N = new YCardinality("0..*");
    public static YCardinality _1_N = new YCardinality("1..*");

    /**
     * The keys spell the multi-valued cases with a lowercase n ("_0_n", "_1_n") while the fields
     * use an uppercase N, so a lookup must use the lowercase form.
     */
    public static final Map<String, YCardinality> CONSTS = MapSequence.fromMapAndKeysArray(new HashMap<String, YCardinality>(),  new String[]{"_0_1", "_1", "_0_n", "_1_n"}).withValues(new YCardinality[]{_0_1, _1, _0_N, _1_N});

    @XmlAttribute
    private String name;

    public YCardinality() {
    }

    public YCardinality(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMultiple(){
        // Example: an instance named "1..*" or "0..*" gives true; "1", "0..1" or a null name gives
        // false, since null only equals null.
        return nullSafeEquals(name, _0_N.name) || nullSafeEqualsOther(name, _1_N.name);
    }

    private static boolean nullSafeEquals(Object a, Object b){
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean nullSafeEqualsOther(Object a, Object b){
        return a != null ? a.equals(b) : a == b;
    }

}
