/*
 * Holds JVM type descriptors of Mixin and MixinExtras annotations and types, slash-separated
 * internal class names, method-name prefixes, and sets that group annotation descriptors. It also
 * has one helper that tests an internal name against platform package prefixes. The descriptor
 * constants use the "L...;" form, so they compare with descriptors exactly as bytecode spells
 * them.
 */
package io.github.jalberio.fabricated.core.mixin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class MixinNames {
    static final String PSEUDO = "Lorg/spongepowered/asm/mixin/Pseudo;";

    static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";

    static final String FINAL = "Lorg/spongepowered/asm/mixin/Final;";

    static final String MUTABLE = "Lorg/spongepowered/asm/mixin/Mutable;";

    static final String OVERWRITE = "Lorg/spongepowered/asm/mixin/Overwrite;";

    static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";

    static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    static final String AT = "Lorg/spongepowered/asm/mixin/injection/At;";

    static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    static final String COERCE = "Lorg/spongepowered/asm/mixin/injection/Coerce;";

    static final String LOCAL = "Lcom/llamalad7/mixinextras/sugar/Local;";

    static final String SHARE = "Lcom/llamalad7/mixinextras/sugar/Share;";

    static final String CANCELLABLE = "Lcom/llamalad7/mixinextras/sugar/Cancellable;";

    static final String UNIQUE = "Lorg/spongepowered/asm/mixin/Unique;";

    static final String INTRINSIC = "Lorg/spongepowered/asm/mixin/Intrinsic;";

    static final String REDIRECT = "Lorg/spongepowered/asm/mixin/injection/Redirect;";

    static final String GROUP = "Lorg/spongepowered/asm/mixin/injection/Group;";

    static final String WRAP_OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;";

    static final String WRAP_METHOD = "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;";

    /**
     * Two descriptors for the same annotation name in two packages; a set membership test accepts
     * either.
     */
    static final Set<String> WRAP_WITH_CONDITION = Set.of(
            "Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;",
            "Lcom/llamalad7/mixinextras/injector/WrapWithCondition;");

    static final String MODIFY_EXPRESSION_VALUE = "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;";

    static final String MODIFY_RETURN_VALUE = "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;";

    static final int THIS = -2147483648;

    /**
     * Keys and values join an owner descriptor, a method name and a method descriptor without
     * separators. The single key names Hooks.startServer(File, Object), and the list holds three
     * ServerModLoader.load methods, two under NeoForge and one under Forge.
     */
    static final Map<String, List<String>> LOADER_HOOKS = Map.of(
            "Lnet/fabricmc/loader/impl/game/minecraft/Hooks;startServer(Ljava/io/File;Ljava/lang/Object;)V",
            List.of(
                    "Lnet/neoforged/neoforge/server/loading/ServerModLoader;load(Z)V",
                    "Lnet/neoforged/neoforge/server/loading/ServerModLoader;load()V",
                    "Lnet/minecraftforge/server/loading/ServerModLoader;load()V"));

    /**
     * Both are internal names (slashes, no "L" or ";"), unlike the annotation descriptors above.
     */
    static final String EXTENSIBLE_ENUM = "net/neoforged/fml/common/asm/enumextension/IExtensibleEnum";

    static final String FORGE_EXTENSIBLE_ENUM = "net/minecraftforge/common/IExtensibleEnum";

    static final String MODIFY_VARIABLE = "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;";

    static final String MODIFY_ARGS = "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;";

    static final String ARGS = "Lorg/spongepowered/asm/mixin/injection/invoke/arg/Args;";

    /**
     * These sets overlap: ModifyVariable is also in VALUE_MODIFIERS, and ModifyArg and ModifyArgs
     * are also in STATIC_TARGET_CHECKED, so one descriptor can pass more than one test.
     */
    static final Set<String> SINGLE_POINT_INJECTORS = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;");

    static final String MODIFY_CONSTANT = "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;";

    static final Set<String> VALUE_MODIFIERS = Set.of(
            "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;",
            "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;");

    static final Set<String> STATIC_TARGET_CHECKED = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Inject;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;");

    static final String OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";

    /**
     * Name prefixes matched by plain startsWith; the fabricated$ ones end in '$' so the rest of
     * the name follows directly.
     */
    static final String CAPTURED_PREFIX = "val$";

    static final String BRIDGE_GETTER = "fabricated$get$";

    static final String BRIDGE_SETTER = "fabricated$set$";

    static final String SEAM_START = "fabricated$start$";

    static final String SEAM_END = "fabricated$end$";

    static final String SEAM_READ = "fabricated$read$";

    static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    static final int DEFAULT_PRIORITY = 1000;

    /**
     * Group 1 is greedy, so on a full match "lambda$onTick$0" yields "onTick" and "lambda$a$b$12"
     * yields "a$b".
     */
    static final java.util.regex.Pattern LAMBDA =
            java.util.regex.Pattern.compile("lambda\\$(.+)\\$\\d+");

    static final String NEOFORGE_PACKAGE = "net/neoforged/";

    /**
     * Slash-separated prefixes, so a dotted name such as "net.neoforged.X" never matches them.
     */
    static final List<String> PLATFORM_PACKAGES = List.of(
            "net/neoforged/",
            "net/minecraftforge/");

    /**
     * Null gives false, and any internal name starting with a listed prefix gives true;
     * "net/minecraftforge/common/Foo" is platform code.
     */
    static boolean isPlatformCode(String internalName) {
        if (internalName == null) {
            return false;
        }
        for (String prefix : PLATFORM_PACKAGES) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static final String CALLBACK_INFO_RETURNABLE =
            "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;";

    private MixinNames() {}
}
