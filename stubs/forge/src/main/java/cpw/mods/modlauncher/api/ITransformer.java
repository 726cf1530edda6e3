/*
 * Stand-in for ModLauncher's ITransformer: changes the classes it targets as the game layer loads
 * them. The host asks castVote first and hands the class to transform when the vote is YES.
 */
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {

    /** The changed class; may be {@code input} itself, changed in place. */
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    /** The classes this transformer wants to see. */
    Set<Target> targets();

    /** A class to transform, by its internal name as the transformer gave it (a/b/C). */
    record Target(String className) {

        public static Target targetClass(String className) {
            return new Target(className);
        }
    }
}
