/*
 * Tags non-primitive types, implemented here by the array and class-or-interface types.
 */
package bralazo.log.java;

public interface ReferenceType extends JavaType {
}
