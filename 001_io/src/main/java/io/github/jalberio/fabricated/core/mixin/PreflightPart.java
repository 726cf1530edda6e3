/*
 * Gives each part of a preflight check a snapshot of the settings and lookup sources of one
 * PreflightClasses, copied field by field in the constructor. Every query method passes straight
 * back to that same owner. The scalar settings are copied values, so a part keeps what the owner
 * held when the part was built. The maps and the set are shared references, so entries the owner
 * adds later are still seen. A part must be built only after the owner's fields are assigned, or
 * it copies their defaults, null or false.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The common shape of the pieces a {@link PreflightClasses} is built from: each holds a copy of the same state plus the shared
 * lookups, which it forwards to {@code PreflightClasses}. Grouping the shared fields here lets the parts sit in their own classes
 * rather than as nested ones inside {@code PreflightClasses}; every field is copied once at construction and is read-only.
 */
abstract class PreflightPart {
    /**
     * The one owner that every forwarding method below calls. All copied fields come from this
     * same instance, so a part never mixes state from two owners.
     */
    final PreflightClasses classes;

    final ClassIndex game;

    final InstalledClasses installed;

    final ClassBytesSource modClasses;

    final ClassBytesSource untransformable;

    final boolean clientSide;

    final boolean missingTargetsFatal;

    final boolean interfaceInjectors;

    /**
     * The only setting copied here that is neither a boolean nor a lookup source. Its type is
     * declared on MixinPreflight.
     */
    final MixinPreflight.ConstructorInjects constructorInjects;

    final boolean argumentNames;

    final boolean exactStaticInjects;

    final boolean enumMixins;

    final boolean readsLocalTypes;

    final boolean seesMixinFields;

    final boolean handsOffConstructorArguments;

    final boolean overlapsWideArguments;

    final boolean keepsLocalsPastScope;

    final boolean restrictsInitialisers;

    final String loader;

    final ClassBytesSource vanilla;

    /**
     * The same map object as the owner's, not a copy, so entries the owner puts in later are
     * visible through this field as well.
     */
    final Map<ClassNode, Set<String>> independent;

    /**
     * Shared with the owner by reference, like the map above.
     */
    final Map<String, String> installedRead;

    /**
     * Shared with the owner by reference, so additions through either side are seen by both.
     */
    final Set<String> widened;

    /**
     * Each line reads one field of the owner. If a field is added to PreflightClasses and is
     * needed by parts, it must be declared above and copied here, or parts keep its default value.
     */
    PreflightPart(PreflightClasses classes) {
        this.classes = classes;
        this.game = classes.game;
        this.installed = classes.installed;
        this.modClasses = classes.modClasses;
        this.untransformable = classes.untransformable;
        this.clientSide = classes.clientSide;
        this.missingTargetsFatal = classes.missingTargetsFatal;
        this.interfaceInjectors = classes.interfaceInjectors;
        this.constructorInjects = classes.constructorInjects;
        this.argumentNames = classes.argumentNames;
        this.exactStaticInjects = classes.exactStaticInjects;
        this.enumMixins = classes.enumMixins;
        this.readsLocalTypes = classes.readsLocalTypes;
        this.seesMixinFields = classes.seesMixinFields;
        this.handsOffConstructorArguments = classes.handsOffConstructorArguments;
        this.overlapsWideArguments = classes.overlapsWideArguments;
        this.keepsLocalsPastScope = classes.keepsLocalsPastScope;
        this.restrictsInitialisers = classes.restrictsInitialisers;
        this.loader = classes.loader;
        this.vanilla = classes.vanilla;
        this.independent = classes.independent;
        this.installedRead = classes.installedRead;
        this.widened = classes.widened;
    }

    /**
     * Whether {@code type} is a subtype of {@code supertype}.
     *
     * @see PreflightClasses#isSubtype(String, String)
     */
    boolean isSubtype(String type, String supertype) {
        // No result is stored in the part. Each call is answered by the owner, so the part behaves
        // the same as a call made on PreflightClasses directly.
        return classes.isSubtype(type, supertype);
    }

    /**
     * The vanilla class's parsed form.
     *
     * @see PreflightClasses#vanillaClass(String)
     */
    ClassNode vanillaClass(String internalName) {
        return classes.vanillaClass(internalName);
    }

    /**
     * The call from one of {@code methods} that leads to the given method.
     *
     * @see PreflightClasses#callLeadingTo(List, String, String, String)
     */
    MethodInsnNode callLeadingTo(List<MethodNode> methods, String owner, String name, String desc) {
        return classes.callLeadingTo(methods, owner, name, desc);
    }

    /**
     * The parsed code of the named class.
     *
     * @see PreflightClasses#codeOf(String)
     */
    ClassNode codeOf(String owner) {
        return classes.codeOf(owner);
    }

    /**
     * The declaration of the method {@code name + desc} as seen from {@code owner}.
     *
     * @see PreflightClasses#declaration(String, String, String)
     */
    PreflightClasses.Code declaration(String owner, String name, String desc) {
        return classes.declaration(owner, name, desc);
    }

    /**
     * Whether the hook method calls the named method, looking up to {@code depth} calls deep.
     *
     * @see PreflightClasses#makesCall(String, String, String, String, String, String, int)
     */
    boolean makesCall(String hookOwner, String hookName, String hookDesc, String owner, String name, String desc, int depth) {
        // The depth is passed through unchanged, and the owner decides how it limits the search.
        return classes.makesCall(hookOwner, hookName, hookDesc, owner, name, desc, depth);
    }

    /**
     * Whether the named method is a {@code static} member of the class.
     *
     * @see PreflightClasses#isStaticCall(String, String, String)
     */
    boolean isStaticCall(String owner, String name, String desc) {
        return classes.isStaticCall(owner, name, desc);
    }

    /**
     * The class as the game provides it.
     *
     * @see PreflightClasses#gameTarget(String)
     */
    ClassNode gameTarget(String internalName) {
        return classes.gameTarget(internalName);
    }

    /**
     * The class as the installed mods provide it.
     *
     * @see PreflightClasses#installedTarget(String)
     */
    ClassNode installedTarget(String internalName) {
        return classes.installedTarget(internalName);
    }

    /**
     * Forwarded to {@link PreflightClasses}.
     *
     * @see PreflightClasses#independentOf(ClassNode)
     */
    Set<String> independentOf(ClassNode mixin) {
        // The mixin node is passed as is, so lookups keyed by node identity in the owner see the
        // same object.
        return classes.independentOf(mixin);
    }

    /**
     * Forwarded to {@link PreflightClasses}.
     *
     * @see PreflightClasses#stateGroupsOf(ClassNode)
     */
    Map<String, MixinPreflight.StateGroup> stateGroupsOf(ClassNode mixin) {
        return classes.stateGroupsOf(mixin);
    }

    /**
     * Whether the target is one the pipeline cannot transform.
     *
     * @see PreflightClasses#isUntransformable(String)
     */
    boolean isUntransformable(String klass) {
        // The name is handed over without any conversion, so it must already be in whatever form
        // the owner expects.
        return classes.isUntransformable(klass);
    }
}
