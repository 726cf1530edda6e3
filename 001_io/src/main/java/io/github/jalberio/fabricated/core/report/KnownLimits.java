/*
 * Maps loader-specific failures to fixed explanations. A fixed, ordered table of limits is scanned
 * by ofFinding for preflight findings and by ofFailure for a crash's root cause, and the first
 * limit that fits returns its reason prefixed with "Known limit: ". Finding limits are picked by
 * loader name, by which group of severities they answer, and by a regular expression over the
 * finding's text. Crash limits are picked by exact exception class name and a pattern over the
 * message. Anything that matches nothing is answered with null, so callers fall back to the raw
 * text.
 */
package io.github.jalberio.fabricated.core.report;

import io.github.jalberio.fabricated.core.mixin.PreflightFinding;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Known limits of the platform loaders, matched against preflight findings and crash causes, so
 * the report can answer them with a reason instead of the raw message. Anything unknown falls
 * through and is answered with null.
 */
public final class KnownLimits {

    /**
     * One known limit: the loaders it applies to, the exception class a crash must have (null for
     * findings), the pattern the text must match and the reason to report. {@code applied} marks a
     * limit answered only for INFO findings.
     */
    private record Limit(Set<String> loaders, String exception, Pattern pattern, String reason,
            boolean applied) {

        /**
         * Every limit built through this form has applied false, so it answers only LEFT_OUT and
         * FAIL findings; only the sweep-attack entry passes true.
         */
        Limit(Set<String> loaders, String exception, Pattern pattern, String reason) {
            this(loaders, exception, pattern, reason, false);
        }
    }

    /** The limits the report explains, checked in order. */
    private static final List<Limit> LIMITS = List.of(
            new Limit(Set.of("NeoForge", "Forge"), null, Pattern.compile(
                    "target=\"Lnet/minecraft/world/entity/Mob;(?:checkSpawnRules|checkSpawnObstruction|m_5545_|m_6914_)\\("),
                    "NeoForge and Forge run spawn checks through their own event, so Fabric hooks"
                            + " of those checks can't apply; use the mod's NeoForge or Forge build"
                            + " (SPAWN-1)"),
            new Limit(Set.of("Forge"), null, Pattern.compile(
                    "in extractRenderState expects @At\\(\"INVOKE\", target=\"Lnet/minecraft/"
                            + "client/gui/screens/Screen;extractRenderStateWithTooltipAndSubtitles\\("),
                    "Forge draws screens through its own layer code, so wrappers of a"
                            + " screen's render call can't apply; use NeoForge or the mod's Forge"
                            + " build (SCREEN-2)"),
            new Limit(Set.of("Forge"), null, Pattern.compile(
                    "expects @At\\(\"INVOKE\", target=\"Lnet/minecraft/world/level/block/Block;"
                            + "(?:playerWillDestroy|m_5707_)\\(.*Forge's ServerPlayerGameMode makes"
                            + " that call through the block's IForgeBlock\\.onDestroyedByPlayer"
                            + " instead", Pattern.DOTALL),
                    "Forge calls playerWillDestroy from the block state's onDestroyedByPlayer,"
                            + " after the tool is damaged, so hooks of vanilla's call before it"
                            + " can't apply there; Fabricated puts back only the removal (SEAM-3)"),
            new Limit(Set.of("NeoForge", "Forge"), null, Pattern.compile(
                    "expects @At\\(\"INVOKE\", target=\"Lnet/minecraft/world/item/"
                            + "(?:Item;(?:canAttackBlock|m_6777_)|ItemStack;canDestroyBlock)\\(.*"
                            + "asks the held item's (?:canAttackBlock|canDestroyBlock) inside its"
                            + " block break event", Pattern.DOTALL),
                    "NeoForge and Forge ask the held item whether it can break the block inside"
                            + " their block break event, which a listener may overrule, so hooks of"
                            + " vanilla's check in destroyBlock can't apply there (SEAM-4)"),
            new Limit(Set.of("NeoForge", "Forge"), null, Pattern.compile(
                    "expects @At\\(\"INVOKE\", target=\"Lnet/minecraft/world/(?:item/ItemStack;"
                            + "(?:is|m_150930_)|entity/[\\w/$]+;(?:shear|m_5851_))\\(.*'s mobInteract"
                            + " asks for no shears here: the platform shears it from the shears item",
                    Pattern.DOTALL),
                    "NeoForge and Forge shear a mob from the shears item, through their shearable"
                            + " extension, so hooks of vanilla's shears check in its mobInteract"
                            + " can't apply there (SEAM-6)"),
            new Limit(Set.of("NeoForge", "Forge"), null, Pattern.compile(
                    "expects @At\\(\"INVOKE\", target=\"Lnet/minecraft/world/item/ItemStack;"
                            + "(?:is|m_150930_)\\(.*(?:ItemInHandRenderer|ItemFrameRenderer) asks"
                            + " whether the (?:held|framed) item is a MapItem", Pattern.DOTALL),
                    "NeoForge and Forge ask whether the item is a map (or crossbow) item there,"
                            + " which other mods' items are too, so hooks of vanilla's check of the"
                            + " vanilla item can't apply there (SEAM-6)"),
            new Limit(Set.of("NeoForge", "Forge"), null, Pattern.compile(
                    "expects @At\\(\"INVOKE\", target=\"Lnet/minecraft/world/level/block/Block;"
                            + "getFriction\\(\\)F.*Leashable is an interface", Pattern.DOTALL),
                    "NeoForge and Forge ask the block state's friction extension in Leashable's"
                            + " angularFriction, an interface's method, where Fabricated can't put"
                            + " vanilla's call back, so hooks of vanilla's friction there can't apply"
                            + " (SEAM-8)"),
            new Limit(Set.of("NeoForge"), null, Pattern.compile(
                    "applies in doSweepAttack\\([^)]*\\)\\S*, vanilla's method,"
                            + " which NeoForge's Player never calls"),
                    "NeoForge makes the sweep attack's box in attack, for an overload of"
                            + " doSweepAttack of its own, so hooks in vanilla's doSweepAttack apply"
                            + " there but never run (SEAM-8)", true),
            new Limit(Set.of("NeoForge", "Forge"), null, Pattern.compile(
                    "^@Invoker target method .* replaced that private method with .*,"
                            + " and has no method taking vanilla's parameters for the invoker to call",
                    Pattern.DOTALL),
                    "NeoForge and Forge replaced that private method with one of their own taking"
                            + " other parameters, so the mod's invoker of vanilla's method has"
                            + " nothing to call, and the feature calling it fails when it does"
                            + " (STRUCT-2)"),
            // A crash cause: the two groups capture the ids of the two registered entries.
            new Limit(Set.of(), IllegalArgumentException.class.getName(), Pattern.compile(
                    "\\{(\\p{XDigit}+)} has been registered twice, using the names"
                            + " .*\\{(\\p{XDigit}+)}\\)$", Pattern.DOTALL),
                    "Forge's registries take two equal entries for one, so the mod's second one"
                            + " can't be registered; use NeoForge or the mod's Forge build"
                            + " (REG-13)"));

    /**
     * Holds only static lookups and is never instantiated.
     */
    private KnownLimits() {}

    /** The reason a finding's message names a known limit, or null if it names none. */
    public static String ofFinding(String loader, PreflightFinding finding) {
        // INFO findings are compared only with limits marked applied, and LEFT_OUT or FAIL
        // findings only with the others, so one table serves both kinds without crossing over.
        boolean applied = finding.severity() == PreflightFinding.Severity.INFO;
        // Any other severity is never explained, whatever its text.
        if (!applied && finding.severity() != PreflightFinding.Severity.LEFT_OUT
                && finding.severity() != PreflightFinding.Severity.FAIL) {
            return null;
        }
        // The first fitting limit wins, so table order settles which reason a finding gets when
        // two patterns could both match.
        for (Limit limit : LIMITS) {
            // Limits carrying an exception class are for crashes and are skipped here, so the
            // registry entry's empty loader set never matters. The loader name must equal a set
            // member exactly, such as "NeoForge" or "Forge". Message and suggestion are joined by
            // a newline, so a DOTALL pattern's .* can run from the message into the suggestion,
            // while the pattern starting with ^ must match at the very start of the message.
            if (limit.exception() == null && limit.applied() == applied
                    && limit.loaders().contains(loader)
                    && matches(limit, finding.message() + "\n" + finding.suggestion())) {
                return "Known limit: " + limit.reason();
            }
        }
        return null;
    }

    /** The reason a crash's cause names a known limit, or null if it names none. */
    public static String ofFailure(Throwable root) {
        // Read once. A null message can't match, so every limit is passed over and the result is
        // null.
        String message = root.getMessage();
        for (Limit limit : LIMITS) {
            // The class name is compared exactly, so a subclass of IllegalArgumentException never
            // matches the registry limit. Finding limits have a null exception and so never equal
            // a real class name. Loaders aren't checked for crashes.
            if (root.getClass().getName().equals(limit.exception()) && message != null
                    && matches(limit, message)) {
                return "Known limit: " + limit.reason();
            }
        }
        return null;
    }

    /** Whether the pattern matches; a pattern with two groups counts only where they differ. */
    private static boolean matches(Limit limit, String message) {
        // find() searches anywhere in the text unless the pattern is anchored, so text around the
        // expected phrase does not stop a match.
        Matcher m = limit.pattern().matcher(message);
        // groupCount is the number of groups in the pattern, not whether they matched, and only
        // the registry pattern has two. A message naming ids {1a} and {2b} counts, while one
        // naming {1a} twice is left unexplained, since both registered entries are then the same
        // one.
        return m.find() && (m.groupCount() < 2 || !m.group(1).equals(m.group(2)));
    }
}
