/*
 * Stand-in for Forge's Mod annotation: marks a mod's entry class for the javafml language loader,
 * which constructs it with the mod's loading context. The value is the mod id.
 */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id, as the mod's metadata declares it. */
    String value();
}
