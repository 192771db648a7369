package bralazo.log.java;

/**
 * The id must be one of the constants 0 to 7; it indexes NAME and SIGNATURE_NAME, so those arrays
 * must stay in the constant order.
 */
public class PrimitiveType implements JavaType {

    public static final int INT = 0;

    public static final int LONG = 1;

    public static final int BOOLEAN = 2;

    public static final int SHORT = 3;

    public static final int BYTE = 4;

    public static final int DOUBLE = 5;

    public static final int CHAR = 6;

    public static final int FLOAT = 7;

    public static final int PRIMITIVE_COUNT = 8;

    /**
     * Index i here matches SIGNATURE_NAME[i]; "long" pairs with "J".
     */
    private static final String[] NAME = { "int", "long", "boolean", "short",
            "byte", "double", "char", "float" };

    private static final String[] SIGNATURE_NAME = { "I", "J", "Z", "S", "B", "D",
            "C", "F" };

    private final int type;

    public PrimitiveType(int id) {
        this.type = id;
    }

    public String getTypeName() {
        return NAME[type];
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    public String getJavaSignatureName() {
        return SIGNATURE_NAME[type];
    }

    public String getSimpleTypeName() {
    return NAME[type];
    }
    
    public int getType()
    {
    	return type;
    }
}
