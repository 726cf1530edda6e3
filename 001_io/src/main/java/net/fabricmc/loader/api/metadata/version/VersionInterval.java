/*
 * A range of versions with optional, possibly inclusive ends (a null end is unbounded). A
 * collection of intervals stands for their union; the statics combine such unions and leave the
 * arithmetic to VersionIntervalImpl.
 */
package net.fabricmc.loader.api.metadata.version;

import io.github.jalberio.fabricated.fabricloader.version.VersionIntervalImpl;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.Version;

public interface VersionInterval {
	VersionInterval INFINITE = new VersionIntervalImpl(null, false, null, false);

	boolean isSemantic();

	Version getMin();

	boolean isMinInclusive();

	Version getMax();

	boolean isMaxInclusive();

	static List<VersionInterval> or(Collection<VersionInterval> a, VersionInterval b) {
		return VersionIntervalImpl.or(a, b);
	}

	static List<VersionInterval> and(Collection<VersionInterval> a, Collection<VersionInterval> b) {
		return VersionIntervalImpl.and(a, b);
	}

	static List<VersionInterval> not(Collection<VersionInterval> intervals) {
		return VersionIntervalImpl.not(intervals);
	}
}
