/*
 * Read-only view of a class as a Type: its simple and full names and namespace, its place in the
 * hierarchy through super- and subclasses, method lookup by name plus argument types, and field
 * lookup by name. getMethods yields JavaMethod values, while getMethod returns the general
 * MethodData.
 */
package bralazo.log;

import bralazo.log.java.JavaMethod;

import java.util.Collection;

public interface ClassData extends Type{
    public abstract String getName();
    public abstract String getFullName();
    public abstract String getNameSpace();
    public abstract Collection<ClassData> getSuperClasses();
    public abstract Collection<ClassData> getSubClasses();
    public abstract Collection<JavaMethod> getMethods();
    public abstract boolean hasMethod(String methodName, Type[] args);
    public abstract MethodData getMethod(String methodName, Type[] args);
    public abstract boolean hasField(String fieldName);
    public abstract Field getField(String fieldName);
    public abstract Collection<Field> getFields();

    /** Check the class is subclass of given class. */
    public abstract boolean isSubClassOf(ClassData classData);
}
