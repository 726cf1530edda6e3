/*
 * Replaces the result of PlayerList.getPlayers with an unmodifiable view of whatever list the
 * players field holds now, not the view the method built. Each PlayerList caches that view and
 * rebuilds it only when the field points to a different list object. When the method's own result
 * and the current list differ in size, a warning is logged.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PlayerList.class)
abstract class PlayerListViewMixin {

    @Unique
    private static final Logger fabricated$LOGGER = LoggerFactory.getLogger("Fabricated");

    @Unique
    private static volatile boolean fabricated$reported;

    @Shadow @Final private List<ServerPlayer> players;

    /**
     * Paired with the field below, which records the list object this view wraps.
     */
    @Unique
    private volatile List<ServerPlayer> fabricated$view;
    @Unique
    private volatile List<ServerPlayer> fabricated$viewed;

    @ModifyReturnValue(method = "getPlayers", at = @At("RETURN"))
    private List<ServerPlayer> fabricated$viewOfCurrentList(List<ServerPlayer> forgeView) {
        List<ServerPlayer> current = this.players;
        // Compared by identity: items added to the same list show through the old view, and only a
        // reassigned field builds a new wrapper.
        if (this.fabricated$viewed != current) {
            this.fabricated$view = Collections.unmodifiableList(current);
            this.fabricated$viewed = current;
        }
        // Only a size difference is detected, so a replacement list of equal size goes unreported.
        if (!fabricated$reported && forgeView.size() != current.size()) {
            fabricated$reported = true;
            fabricated$LOGGER.warn("The server's player list was replaced after Forge made its view of it (a mod's mixin); "
                + "getPlayers() returns the replacement");
        }
        return this.fabricated$view;
    }
}
