/*
 * Describes a called method: its name, signature, return and argument types, declaring class and
 * modifiers, plus mutable links to the methods it overrides and to the methods that override it.
 */
package bralazo.log;

import java.util.Collection;

public interface MethodData {
    public String getName();
    public String toString();
    public String getSignature();
    public Type getReturnType();
    public Type[] getArgumentTypes();
    public int getArgumentNum();
    public ClassData getBelongClass();
    public boolean isConstructor();
    public boolean isAbstractMethod();
    public AccessModifier getAccessModifier();
    public Collection<MethodData> getOverriddenMethods();
    public void addOverriddenMethod(MethodData overriddenMethod);
    public void addOverrider(MethodData overrider);
}
