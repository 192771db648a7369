/*
 * Describes the void type: both its type name and its simple name are "void", and its JVM
 * signature name is the descriptor letter "V".
 */
package bralazo.log.java;

/**
 * The type of void.
 */
public class VoidType implements JavaType {

    private static final String NAME = "void";

    private static final String SIGNATURE_NAME = "V";

    public String getTypeName() {
        return NAME;
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    public String getJavaSignatureName() {
        return SIGNATURE_NAME;
    }

    public String getSimpleTypeName() {
        return NAME;
    }
}
