/*
 * Stand-in for the Fabric API's EnchantingContext: where an item is being enchanted: at the
 * enchanting table (PRIMARY, only the enchantment's primary items), or elsewhere such as an anvil
 * (ACCEPTABLE, every item the enchantment supports).
 */
package net.fabricmc.fabric.api.item.v1;

public enum EnchantingContext {
    PRIMARY,
    ACCEPTABLE
}
