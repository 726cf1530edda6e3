/*
 * Represents a version range whose ends are optional (null means unbounded) and may be inclusive,
 * with set operations over such ranges: intersection (and), union into a clause list (or) and
 * complement (not). A list of intervals stands for their union. normalize merges overlapping
 * semantic ranges after and and or. Non-semantic ranges only intersect when one side is unbounded
 * or both are equal. pick and Bound choose between two endpoints for both intersection and
 * merging.
 */
package io.github.jalberio.fabricated.fabricloader.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionInterval;

/**
 * Interval arithmetic over versions.
 */
public final class VersionIntervalImpl implements VersionInterval {
	private final Version min;
	private final boolean minInclusive;
	private final Version max;
	private final boolean maxInclusive;

	public VersionIntervalImpl(Version min, boolean minInclusive, Version max, boolean maxInclusive) {
		this.min = min;
		// An unbounded end is also forced to exclusive, which keeps equals, hashCode and toString
		// consistent for such ends.
		this.minInclusive = min != null && minInclusive; // an unbounded side is never inclusive
		this.max = max;
		this.maxInclusive = max != null && maxInclusive;
	}

	@Override
	public boolean isSemantic() {
		// Unbounded ends count as semantic, so a one-sided semantic interval still takes the
		// arithmetic path.
		return (min == null || min instanceof SemanticVersion) && (max == null || max instanceof SemanticVersion);
	}

	@Override
	public Version getMin() {
		return min;
	}

	@Override
	public boolean isMinInclusive() {
		return minInclusive;
	}

	@Override
	public Version getMax() {
		return max;
	}

	@Override
	public boolean isMaxInclusive() {
		return maxInclusive;
	}

	public static VersionInterval and(VersionInterval a, VersionInterval b) {
		// A null interval stands for the empty set, so intersecting with it gives nothing.
		if (a == null || b == null) return null;

		// Unless both intervals are semantic, no bound arithmetic is done; andPlain only handles
		// unbounded or identical intervals.
		if (!a.isSemantic() || !b.isSemantic()) {
			return andPlain(a, b);
		}

		// The larger lower bound wins, and on equal versions it stays inclusive only if both are,
		// e.g. [1,..) and (1,..) give (1,..).
		Bound lo = a.getMin() == null
				? new Bound(b.getMin(), b.isMinInclusive())
				: b.getMin() == null
				? new Bound(a.getMin(), a.isMinInclusive())
				: pick(a.getMin(), a.isMinInclusive(), b.getMin(), b.isMinInclusive(), true, true);
		// The smaller upper bound wins, e.g. ..,3] and ..,2) give ..,2).
		Bound hi = a.getMax() == null
				? new Bound(b.getMax(), b.isMaxInclusive())
				: b.getMax() == null
				? new Bound(a.getMax(), a.isMaxInclusive())
				: pick(a.getMax(), a.isMaxInclusive(), b.getMax(), b.isMaxInclusive(), false, true);

		// An unbounded side can never make the result empty, so the emptiness check needs both
		// ends.
		if (lo.version() != null && hi.version() != null) {
			int cmp = lo.version().compareTo(hi.version());

			// empty when the lower bound exceeds the upper, or the two are the
			// same version and not both inclusive
			if (cmp > 0 || (cmp == 0 && (!lo.inclusive() || !hi.inclusive()))) {
				return null;
			}
		}

		return new VersionIntervalImpl(lo.version(), lo.inclusive(), hi.version(), hi.inclusive());
	}

	private static VersionInterval andPlain(VersionInterval a, VersionInterval b) {
		// An unbounded interval is the identity for intersection.
		if (isInfinite(a)) {
			return b;
		}

		if (isInfinite(b)) {
			return a;
		}

		// Apart from that case, only identical intervals intersect to themselves; any other pair,
		// even an overlapping one, yields null.
		if (Objects.equals(a.getMin(), b.getMin())
				&& Objects.equals(a.getMax(), b.getMax())
				&& a.isMinInclusive() == b.isMinInclusive()
				&& a.isMaxInclusive() == b.isMaxInclusive()) {
			return a;
		} else {
			return null;
		}
	}

	private static boolean isInfinite(VersionInterval interval) {
		return interval.getMin() == null && interval.getMax() == null;
	}

	public static List<VersionInterval> and(Collection<VersionInterval> a, Collection<VersionInterval> b) {
		// An empty list is the empty set, so the intersection is empty.
		if (a.isEmpty() || b.isEmpty()) {
			return Collections.emptyList();
		}

		List<VersionInterval> ret = new ArrayList<>();

		// Distributes over the clauses: {[1,3)} and {[2,4), [5,6)} give [2,3), while [1,3) with
		// [5,6) has lower 5 above upper 3 and drops out.
		for (VersionInterval x : a) {
			for (VersionInterval y : b) {
				VersionInterval merged = and(x, y);
				if (merged != null) ret.add(merged);
			}
		}

		return normalize(ret);
	}

	public static List<VersionInterval> or(Collection<VersionInterval> a, VersionInterval b) {
		List<VersionInterval> ret = new ArrayList<>(a.size() + 1);
		ret.addAll(a);
		// A null b is the empty set and adds no clause.
		if (b != null) ret.add(b);

		return normalize(ret);
	}

	public static List<VersionInterval> not(VersionInterval interval) {
		if (interval == null) {
			// The complement of the empty set is everything.
			return Collections.singletonList(VersionInterval.INFINITE);
		}

		if (isInfinite(interval)) {
			return Collections.emptyList();
		}

		List<VersionInterval> ret = new ArrayList<>(2);

		if (interval.getMin() != null) {
			// Below a lower bound the end flips inclusivity, e.g. [2,.. gives (-∞,2).
			ret.add(new VersionIntervalImpl(null, false, interval.getMin(), !interval.isMinInclusive()));
		}

		if (interval.getMax() != null) {
			// Above an upper bound likewise, e.g. ..,5) gives [5,∞). A two-sided interval yields
			// two pieces, left unnormalized here.
			ret.add(new VersionIntervalImpl(interval.getMax(), !interval.isMaxInclusive(), null, false));
		}

		return ret;
	}

	public static List<VersionInterval> not(Collection<VersionInterval> intervals) {
		// Starts from everything and cuts away each interval's complement in turn, so an empty
		// collection yields just INFINITE.
		List<VersionInterval> ret = Collections.singletonList(VersionInterval.INFINITE);

		for (VersionInterval interval : intervals) {
			ret = and(ret, not(interval));
		}

		return ret;
	}

	// collapses a list of clauses to one clause per contiguous range
	private static List<VersionInterval> normalize(List<VersionInterval> intervals) {
		List<VersionInterval> semantic = new ArrayList<>();
		List<VersionInterval> other = new ArrayList<>();

		for (VersionInterval interval : intervals) {
			// Null entries are empty sets and are skipped.
			if (interval == null) continue;

			if (interval.isSemantic()) {
				semantic.add(interval);
			} else if (!other.contains(interval)) {
				other.add(interval);
			}
		}

		// Sorts by lower bound with unbounded first, inclusive before exclusive on equal versions.
		// Each candidate's lower bound is then never below that of the last merged interval, which
		// touches and union rely on.
		semantic.sort(Comparator.comparing(VersionInterval::getMin, Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(i -> !i.isMinInclusive()));

		List<VersionInterval> merged = new ArrayList<>();

		for (VersionInterval cur : semantic) {
			if (merged.isEmpty()) {
				merged.add(cur);
				continue;
			}

			VersionInterval last = merged.get(merged.size() - 1);

			// E.g. [1,3) then [3,4] share 3 and merge into [1,4], while [1,3) then (3,4] share no
			// point and stay apart.
			if (touches(last, cur)) {
				merged.set(merged.size() - 1, union(last, cur));
			} else {
				merged.add(cur);
			}
		}

		merged.addAll(other);

		return merged;
	}

	private static boolean touches(VersionInterval a, VersionInterval b) {
		// a is sorted first so a.min <= b.min; the ranges share a point unless
		// a's max falls below b's min, or touches it from an excluded side
		if (a.getMax() == null || b.getMin() == null) {
			return true;
		}

		int cmp = a.getMax().compareTo(b.getMin());
		return cmp > 0 || (cmp == 0 && (a.isMaxInclusive() || b.isMinInclusive()));
	}

	private static VersionInterval union(VersionInterval a, VersionInterval b) {
		// a carries the lower bound by the sort order
		Bound hi = a.getMax() == null || b.getMax() == null
				? new Bound(null, false)
				: pick(a.getMax(), a.isMaxInclusive(), b.getMax(), b.isMaxInclusive(), true, false);

		// The union keeps a's lower bound and the higher upper bound, inclusive on a tie if either
		// end was; if either max is unbounded the result is too.
		return new VersionIntervalImpl(a.getMin(), a.isMinInclusive(), hi.version(), hi.inclusive());
	}

	private record Bound(Version version, boolean inclusive) {
	}

	private static Bound pick(Version a, boolean aInclusive, Version b, boolean bInclusive, boolean greater, boolean tieRequiresBoth) {
		int cmp = a.compareTo(b);

		if (cmp == 0) {
			// Intersection passes tieRequiresBoth true, so the tie is inclusive only if both ends
			// are; union passes false, so either end suffices.
			return new Bound(a, tieRequiresBoth ? aInclusive && bInclusive : aInclusive || bInclusive);
		}

		// Returns a when it lies on the wanted side (greater or smaller), otherwise b, each with
		// its own inclusivity.
		return (cmp > 0) == greater ? new Bound(a, aInclusive) : new Bound(b, bInclusive);
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts any VersionInterval implementation by comparing the four bound values directly.
		return obj instanceof VersionInterval o
				&& (Objects.equals(min, o.getMin()) && minInclusive == o.isMinInclusive()
				&& Objects.equals(max, o.getMax()) && maxInclusive == o.isMaxInclusive());
	}

	@Override
	public int hashCode() {
		return Objects.hash(min, minInclusive, max, maxInclusive);
	}

	@Override
	public String toString() {
		if (min == null && max == null) {
			// An unbounded end always prints with a round bracket, since the constructor never
			// marks it inclusive.
			return "(-∞,∞)";
		} else {
			return (minInclusive ? "[" : "(")
					+ (min == null ? "-∞" : min.getFriendlyString())
					+ ","
					+ (max == null ? "∞" : max.getFriendlyString())
					+ (maxInclusive ? "]" : ")");
		}
	}
}
