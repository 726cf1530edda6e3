/*
 * Names a custom constructor injection point: AT joins the uppercased namespace and the code, and
 * POINT and SHIFT are dotted keys under the namespace.
 */
package io.github.jalberio.fabricated.core.mixin;

public final class ConstructorPoint {
    public static final String NAMESPACE = "fabricated";

    public static final String CODE = "CONSTRUCTOR";

    /** Injection point value in `NS:CODE` form. */
    public static final String AT = "FABRICATED:CONSTRUCTOR";

    public static final String POINT = NAMESPACE + ".point";

    public static final String SHIFT = NAMESPACE + ".shift";

    private ConstructorPoint() {
    }
}
