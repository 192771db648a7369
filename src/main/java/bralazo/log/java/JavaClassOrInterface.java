/*
 * Describes one class or interface by its fully qualified name, which is split at construction
 * into a package and a simple name and turned into its JVM signature form. It keeps sets of
 * related types and a map from method name to overloads. Lookups return read-only views, or null
 * when nothing matches. Signature lookups compare argument types by reference, so the types passed
 * in must be the same instances the methods hold, as JavaTypeManager.getType hands out.
 */
package bralazo.log.java;

import bralazo.log.ClassData;
import bralazo.log.Field;
import bralazo.log.MethodData;
import bralazo.log.Type;
import bralazo.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JavaClassOrInterface implements ReferenceType, ClassData {
    /**
     * Kind codes kept in type. The constructor sets UNDECIDED, so a new object returns false from
     * both isClass and isInterface.
     */
    private static final int UNDECIDED = 0;

    private static final int CLASS = 1;

    private static final int INTERFACE = 2;

    private int type;

    private final String fullName;

    private final String javaSignatureName;

    private final String packageName;

    private final String className;

    private final Set<JavaClassOrInterface> subClasses = new HashSet<JavaClassOrInterface>();

    private final Set<JavaClassOrInterface> superClasses = new HashSet<JavaClassOrInterface>();

    private final Set<JavaClassOrInterface> subInterfaces = new HashSet<JavaClassOrInterface>();

    private final Set<JavaClassOrInterface> superInterfaces = new HashSet<JavaClassOrInterface>();

    private final Set<JavaClassOrInterface> implementInterfaces = new HashSet<JavaClassOrInterface>();

    private final Set<JavaClassOrInterface> implementers = new HashSet<JavaClassOrInterface>();

    /**
     * Keys are method names, and each value holds every overload under that name, as read by
     * getMethods, hasMethod and getMethod.
     */
    private final Map<String, Set<JavaMethod>> methodMap = new HashMap<String, Set<JavaMethod>>();

    private final Set<Field> fields = new HashSet<Field>();

    private final Set<JavaMethod> innerClasses = new HashSet<JavaMethod>();

    public JavaClassOrInterface(String fullName) {
        this.fullName = fullName;
        // Example: "java.util.List" becomes "Ljava/util/List;", the form
        // JavaMethod.makeSimpleSignature joins into method descriptors.
        javaSignatureName = "L" + fullName.replace('.', '/') + ";";
        type = UNDECIDED;

        Pair<String, String> names = separateNames(fullName);

        packageName = names.getFirst();
        className = names.getSecond();
    }

    public String getTypeName() {
        return fullName;
    }

    public Collection<ClassData> getSubClasses() {
        return null;
    }

    public boolean isSubClassOf(ClassData superClass) {
        return false;
    }

    public Collection<ClassData> getSuperClasses() {
        return null;
    }

    public Collection<JavaMethod> getMethods() {
        return null;
    }

    public String getSimpleTypeName() {
        return getName();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return className;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isClass() {
        if (type == CLASS) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isInterface() {
        if (type == INTERFACE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an unmodifiable view of the live set, so later additions under this name show
     * through. An unknown name gives null, not an empty collection.
     */
    public Collection<JavaMethod> getMethods(String name) {
        if (methodMap.containsKey(name)) {
            Set<JavaMethod> methods = methodMap.get(name);
            return Collections.unmodifiableSet(methods);
        } else {
            return null;
        }
    }

    public boolean hasMethod(String name) {
        return methodMap.containsKey(name);
    }

    public Collection<Field> getFields() {
        return Collections.unmodifiableSet(fields);
    }

    /**
     * Scans the fields one by one and returns the first with this name, or null.
     */
    public Field getField(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }

        return null;
    }

    public Collection<JavaMethod> getInnerClasses() {
        return Collections.unmodifiableSet(innerClasses);
    }

    public String getNameSpace() {
        return getPackageName();
    }

    /**
     * Two distinct objects with the same name are unequal. Any other kind of object falls back to
     * Object.equals, which is also identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof JavaClassOrInterface) {
            JavaClassOrInterface coi = (JavaClassOrInterface) o;
            if (this == coi) {
                return true;
            } else {
                return false;
            }
        }

        return super.equals(o);
    }

    public String getJavaSignatureName() {
        return javaSignatureName;
    }

    /**
     * Drops coi from all three child-side sets, so the caller need not know whether it was a
     * subclass, a subinterface or an implementer.
     */
    public void removeSubClass(JavaClassOrInterface coi) {
        subClasses.remove(coi);
        subInterfaces.remove(coi);
        implementers.remove(coi);
    }

    /**
     * Mirrors removeSubClass on the parent side: coi is dropped from the superclass,
     * superinterface and implemented-interface sets alike.
     */
    public void removeSuperClass(JavaClassOrInterface coi) {
        superClasses.remove(coi);
        superInterfaces.remove(coi);
        implementInterfaces.remove(coi);
    }

    public boolean hasSuperClasses() {
        return !superClasses.isEmpty();
    }

    public boolean hasSuperInterfaces() {
        return !superInterfaces.isEmpty();
    }

    public boolean hasImplementInterfaces() {
        return !implementInterfaces.isEmpty();
    }

    public String toString() {
        return fullName;
    }

    /**
     * Looks for an overload with the same argument count and, position by position, the same type
     * objects. A null array, or one whose runtime type is not JavaType[], gives false.
     */
    public boolean hasMethod(String name, Type[] argTypes) {
        if (argTypes instanceof JavaType[]) {
            Set<JavaMethod> methods = methodMap.get(name);
            if (methods == null) {
                return false;
            }
            for (JavaMethod method : methods) {
                Type[] types = method.getArgumentTypes();
                if (types.length != argTypes.length) {
                    continue;
                }
                boolean match = true;

                for (int i = 0; i < types.length; ++i) {
                    // This is a reference comparison, so an int type from one JavaTypeManager does
                    // not equal an int type from another.
                    if (argTypes[i] != types[i]) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Uses the same matching as hasMethod but returns the overload itself: the first match in set
     * iteration order, or null.
     */
    public MethodData getMethod(String name, Type[] argTypes) {
        if (argTypes instanceof JavaType[]) {
            Set<JavaMethod> methods = methodMap.get(name);
            if (methods == null) {
                return null;
            }
            for (JavaMethod method : methods) {
                Type[] types = method.getArgumentTypes();
                if (types.length != argTypes.length) {
                    continue;
                }
                boolean match = true;

                for (int i = 0; i < types.length; ++i) {
                    if (argTypes[i] != types[i]) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    return method;
                }
            }

            return null;
        }

        return null;
    }

    public boolean hasField(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits at the last '.', or if there is none at the last '/'. So "java.util.Map$Entry" gives
     * package "java.util" and name "Map$Entry", and "Foo" gives an empty package.
     */
    private Pair<String, String> separateNames(String fullClassName) {
        String packageName = null;
        String coiName = null;

        int index = fullClassName.lastIndexOf('.');
        if (index == -1) {
            index = fullClassName.lastIndexOf('/');
        }

        if (index == -1) {
            packageName = "";
            coiName = fullClassName;
        } else {
            packageName = fullClassName.substring(0, index);
            coiName = fullClassName.substring(index + 1);
        }

        return new Pair<String, String>(packageName, coiName);
    }
}
