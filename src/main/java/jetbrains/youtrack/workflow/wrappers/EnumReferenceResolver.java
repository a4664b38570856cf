/*
 * Turns an enum reference into an object of type T, with getTypeName naming that type.
 */
package jetbrains.youtrack.workflow.wrappers;

public interface EnumReferenceResolver<T> {
    public String getTypeName();
    
    public T resolve(EnumReference enumReference);
}
