/*
 * Caches one JavaType per name, so repeated lookups hand back the same instance, which the
 * reference comparisons in JavaClassOrInterface need. A name ending in "[]" becomes an array type
 * built on its recursively resolved element; any other unknown name becomes a class-or-interface
 * type. JVM descriptor text is first rewritten into source-style names and then resolved through
 * the same cache.
 */
package bralazo.log.java;

import gnu.trove.TIntObjectHashMap;

import java.util.HashMap;
import java.util.Map;

public class JavaTypeManager {

    private Map<String, JavaType> types = new HashMap<String, JavaType>();

    private TIntObjectHashMap<JavaType> objectTypeName = new TIntObjectHashMap<JavaType>();

    /**
     * Preloads void and the eight primitive types, so their names are found in the map before
     * getType can create class types for them.
     */
    public JavaTypeManager() {
        VoidType voidType = new VoidType();
        types.put(voidType.getTypeName(), voidType);
        for (int i = 0; i < PrimitiveType.PRIMITIVE_COUNT; i++) {
            PrimitiveType primitiveType = new PrimitiveType(i);
            types.put(primitiveType.getTypeName(), primitiveType);
        }
    }

    /**
     * Resolves the name through getType, creating and caching the type if needed, and records it
     * under the object id.
     */
    public void registerObjectType(int objectID, String typeName) {
        objectTypeName.put(objectID, getType(typeName));
    }

    public JavaType getType(String name) {
        JavaType type = types.get(name);
        if (type != null) {
            return type;
        }

        else if (name.endsWith("[]")) {
            String elementType = name.substring(0, name.length() - 2);
            type = new ArrayType(getType(elementType));
            types.put(type.getTypeName(), type);
            return type;
        }

        else {
            type = new JavaClassOrInterface(name);
            types.put(type.getTypeName(), type);
            return type;
        }
    }

    public JavaType getTypeFromJavaNativeFormat(String text) {
        StringBuffer buffer = new StringBuffer();

        int arrayCount = 0;
        // Each pass reads one descriptor: leading '[' characters count the dimensions, then comes
        // one type letter or an L...; class name.
        for (int i = 0; i < text.length();) {
            arrayCount = 0;
            while ((i < text.length()) && (text.charAt(i) == '[')) {
                ++arrayCount;
                ++i;
            }
            if (i < text.length()) {
                char typeChar = text.charAt(i);
                switch (typeChar) {
                case 'Z':
                    buffer.append("boolean");
                    break;

                case 'C':
                    buffer.append("char");
                    break;

                case 'B':
                    buffer.append("byte");
                    break;

                case 'S':
                    buffer.append("short");
                    break;

                case 'I':
                    buffer.append("int");
                    break;

                case 'J':
                    buffer.append("long");
                    break;

                case 'F':
                    buffer.append("float");
                    break;

                case 'D':
                    buffer.append("double");
                    break;

                case 'V':
                    buffer.append("void");
                    break;

                case 'L':
                    int end = text.indexOf(';', i);
                    String subString = text.substring(i + 1, end);
                    buffer.append(subString.replace('/', '.'));
                    // Moving i to the ';' lets the shared ++i below step past it.
                    i = end;
                    break;
                default:
                    break;
                }

                ++i;
            }

            // Dimensions go after the base name, so "[[I" becomes "int[][]".
            for (int j = 0; j < arrayCount; ++j) {
                buffer.append("[]");
            }

            buffer.append(",");
        }

        // Drops the trailing comma, so "[Ljava/lang/String;" resolves "java.lang.String[]". Empty
        // text leaves nothing to drop, and substring throws.
        return getType(buffer.substring(0, buffer.length() - 1));
    }
}
