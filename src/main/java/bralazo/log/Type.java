package bralazo.log;

/** Represents Types such as a Primitive Type, class and array.
 *
 */
public interface Type {

    /** Returns the name of this Type. */
    public String getTypeName();

    /** Returns the simple name of this Type.
     * For example, if the name "org.apache.catalina.loader.WebappClassLoader"
     * is given, getSimpleTypeName() returns "WebappClassLoader".
     */
    public String getSimpleTypeName();
}
