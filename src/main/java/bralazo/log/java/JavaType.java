/*
 * Marks a type that can also give itself in JVM descriptor form.
 */
package bralazo.log.java;

import bralazo.log.Type;

public interface JavaType extends Type {

    public String getJavaSignatureName();
}
