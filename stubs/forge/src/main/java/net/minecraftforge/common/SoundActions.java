/*
 * Stand-in for Forge's SoundActions: the sound actions of fluid types Forge itself names.
 */
package net.minecraftforge.common;

public final class SoundActions {

    /** A bucket takes the fluid up. */
    public static final SoundAction BUCKET_FILL = SoundAction.get("bucket_fill");
    /** A bucket pours the fluid out. */
    public static final SoundAction BUCKET_EMPTY = SoundAction.get("bucket_empty");

    private SoundActions() {
    }
}
