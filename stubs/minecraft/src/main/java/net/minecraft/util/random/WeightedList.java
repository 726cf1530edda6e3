/*
 * Stand-in for Minecraft's WeightedList: values drawn at random in proportion to their weights.
 */
package net.minecraft.util.random;

import java.util.List;

import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;
    private final int totalWeight;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        // Sums as int with no overflow check; the game's list rejects a total above
        // Integer.MAX_VALUE.
        this.totalWeight = items.stream().mapToInt(Weighted::weight).sum();
    }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) {
        return new WeightedList<>(items);
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }

    public E getRandomOrThrow(RandomSource random) {
        if (totalWeight <= 0) {
            throw new IllegalStateException("Weighted list has no elements");
        }
        int pick = random.nextInt(totalWeight);
        for (Weighted<E> item : items) {
            pick -= item.weight();
            if (pick < 0) {
                return item.value();
            }
        }
        throw new IllegalStateException("Weighted list has no elements");
    }
}
