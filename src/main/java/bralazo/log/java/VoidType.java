package bralazo.log.java;

/**
 * The type of void.
 */
public class VoidType implements JavaType {

    private static final String NAME = "void";

    private static final String SIMPLE_NAME = "V";

    public String getTypeName() {
        return NAME;
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    public String getJavaSignatureName() {
        return SIMPLE_NAME;
    }

    public String getSimpleTypeName() {
        return NAME;
    }
}
