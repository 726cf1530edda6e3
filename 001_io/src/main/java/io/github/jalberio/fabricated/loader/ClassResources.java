/*
 * Looks a resource up through the class first and, only when that returns null, asks the class's
 * loader again with the name made absolute, so both lookups search the same path.
 */
package io.github.jalberio.fabricated.loader;

import java.io.InputStream;
import java.net.URL;

/**
 * Resource access for classes whose own loader may not see the resource.
 *
 * <p>the class is asked first; when it answers null, its loader (or the system loader for
 * bootstrap classes) is asked for the same resource by its absolute name.
 *
 * <p>resource names follow {@link Class#getResource}'s rules: a leading `/` is dropped, and a
 * relative name is resolved against the class's package, so the fallback looks in the same place
 * the class would have.
 */
public final class ClassResources {

    private ClassResources() {
    }

    /** A resource like {@link Class#getResourceAsStream}, on whichever loader can see it. */
    public static InputStream getResourceAsStream(Class<?> type, String name) {
        var own = type.getResourceAsStream(name);
        // ClassLoader lookups take no leading slash and ignore the class's package, which is why
        // the fallback name goes through absolute first.
        return own != null ? own : loader(type).getResourceAsStream(absolute(type, name));
    }

    /** A resource like {@link Class#getResource}, on whichever loader can see it. */
    public static URL getResource(Class<?> type, String name) {
        var own = type.getResource(name);
        return own != null ? own : loader(type).getResource(absolute(type, name));
    }

    private static ClassLoader loader(Class<?> type) {
        var loader = type.getClassLoader();
        // A class from the bootstrap loader reports a null loader, so the system loader stands in
        // for it.
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    /** Reduces {@code name} to the absolute form it names relative to {@code type}. */
    private static String absolute(Class<?> type, String name) {
        if (name.startsWith("/")) {
            // Example: /x/y.txt becomes x/y.txt, whatever the class's package.
            return name.substring(1);
        }
        var pkg = type.getPackageName();
        // Example: a class in package a.b with name y.txt gives a/b/y.txt; a class in the unnamed
        // package leaves y.txt as it is.
        return pkg.isEmpty() ? name : pkg.replace('.', '/') + "/" + name;
    }
}
