/*
 * Stand-in for ModLauncher's ITransformerVotingContext: what the host hands a transformer along
 * with a class. Nothing here reads from it, so it has no members.
 */
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}
