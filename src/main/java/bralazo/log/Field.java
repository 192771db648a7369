/*
 * A field of a class: its type and name, whether it belongs to the class or to instances, its
 * access modifier and its declaring class.
 */
package bralazo.log;

public interface Field {

    public abstract Type getType();

    public abstract String getName();

    public abstract boolean isClassField();

    public abstract boolean isInstanceField();

    public abstract AccessModifier getAccessModifier();

    public abstract ClassData getBelongClass();

}
