/*
 * Represents an array type built on an element type. Its name adds "[]" to the element's name, and
 * its signature puts "[" before the element's signature.
 */
package bralazo.log.java;

public class ArrayType implements ReferenceType {

    private final JavaType elementType;

    private final String text;

    public ArrayType(JavaType elementType) {
        this.elementType = elementType;
        text = elementType.getTypeName() + "[]";
    }

    public String getTypeName() {
        return text;
    }

    @Override
    public String toString() {
    return text;
    }

    public String getSimpleTypeName() {
    return text;
    }
    
    public String getJavaSignatureName() {
        // For an int element this gives "[I"; each extra level of nesting adds one more "[".
        return "[" + elementType.getJavaSignatureName();
    }
}
