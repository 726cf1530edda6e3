package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.mixin.PreflightFinding;
import io.github.jalberio.fabricated.core.resolve.Candidate;

import java.nio.file.Path;
import java.util.List;

/** The result of translating one mod. */
public record TranslatedMod(Candidate candidate, String neoForgeId,
                            Path jar, Path overlay,
                            List<PreflightFinding> findings,
                            int accessTransformers,
                            List<String> notes,
                            List<io.github.jalberio.fabricated.core.accesswidener.AccessWidenerFile.InjectedInterface> injectedInterfaces,
                            List<DefaultBridge> defaultBridges,
                            java.util.Set<String> environmentClasses,
                            java.util.Set<String> overridableMethods,
                            java.util.Set<String> restoredSeams,
                            boolean cacheHit,
                            long millis) {}
