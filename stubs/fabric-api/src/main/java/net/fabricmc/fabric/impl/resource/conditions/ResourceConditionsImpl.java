/*
 * Stand-in for the Fabric API's ResourceConditionsImpl: the condition types by id, the codec that
 * dispatches on the "condition" field, and the built-in logical conditions: always true, not, all
 * of (and), any of (or).
 */
package net.fabricmc.fabric.impl.resource.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.resource.conditions.v1.ResourceCondition;
import net.fabricmc.fabric.api.resource.conditions.v1.ResourceConditionType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

public final class ResourceConditionsImpl {

    private static final String TYPE_FIELD = "condition";
    private static final Map<Identifier, ResourceConditionType<?>> TYPES = new ConcurrentHashMap<>();

    public static final Codec<ResourceCondition> CONDITION_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ResourceCondition> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T name = fields.get(TYPE_FIELD);
                if (name == null) {
                    return DataResult.error(() -> "A resource condition has no \"" + TYPE_FIELD + "\" field: " + input);
                }
                return ops.getStringValue(name).flatMap(id -> {
                    // A malformed id makes Identifier.parse throw here, where Fabric API's
                    // dispatch codec reports a DataResult error instead.
                    ResourceConditionType<?> type = TYPES.get(Identifier.parse(id));
                    return type == null
                            ? DataResult.error(() -> "Unknown resource condition " + id)
                            : type.codec().decode(ops, input).map(condition -> (ResourceCondition) condition);
                });
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ResourceCondition value) {
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put(TYPE_FIELD, ops.createString(value.getType().id().toString()));
            return encode(value.getType(), value, ops, fields).map(ops::createMap);
        }
    };

    private static final Codec<List<ResourceCondition>> CONDITIONS = lazy(() -> CONDITION_CODEC.listOf());

    public static final ResourceConditionType<True> TRUE = builtIn("true", fieldless(new True()));
    public static final ResourceConditionType<Not> NOT = builtIn("not",
            mapped(lazy(() -> CONDITION_CODEC).fieldOf("value"), Not::new, Not::condition));
    public static final ResourceConditionType<And> AND = builtIn("and",
            mapped(CONDITIONS.fieldOf("values"), And::new, And::conditions));
    public static final ResourceConditionType<Or> OR = builtIn("or",
            mapped(CONDITIONS.fieldOf("values"), Or::new, Or::conditions));

    private ResourceConditionsImpl() {
    }

    public static void register(ResourceConditionType<?> type) {
        if (TYPES.putIfAbsent(type.id(), type) != null) {
            throw new IllegalArgumentException("A resource condition type " + type.id() + " is already registered");
        }
    }

    public static ResourceConditionType<?> type(Identifier id) {
        return TYPES.get(id);
    }

    @SuppressWarnings("unchecked")
    private static <C extends ResourceCondition, T> DataResult<Map<String, T>> encode(ResourceConditionType<C> type,
            ResourceCondition value, DynamicOps<T> ops, Map<String, T> into) {
        return type.codec().encode((C) value, ops, into);
    }

    private static <C extends ResourceCondition> ResourceConditionType<C> builtIn(String name, MapCodec<C> codec) {
        ResourceConditionType<C> type = ResourceConditionType.create(Identifier.fromNamespaceAndPath("fabric", name), codec);
        register(type);
        return type;
    }

    /** A codec that asks {@code codec} for the real one when first used, for codecs that refer to themselves. */
    private static <A> Codec<A> lazy(Supplier<Codec<A>> codec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return codec.get().parse(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return codec.get().encodeStart(ops, value);
            }
        };
    }

    private static <A, B> MapCodec<B> mapped(MapCodec<A> codec, Function<A, B> to, Function<B, A> from) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(B value, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encode(from.apply(value), ops, into);
            }
        };
    }

    private static <C> MapCodec<C> fieldless(C value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<C> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(C condition, DynamicOps<T> ops, Map<String, T> into) {
                return DataResult.success(into);
            }
        };
    }

    public record True() implements ResourceCondition {
        @Override
        public ResourceConditionType<?> getType() {
            return TRUE;
        }

        @Override
        public boolean test(RegistryOps.RegistryInfoLookup registryInfo) {
            return true;
        }
    }

    public record Not(ResourceCondition condition) implements ResourceCondition {
        @Override
        public ResourceConditionType<?> getType() {
            return NOT;
        }

        @Override
        public boolean test(RegistryOps.RegistryInfoLookup registryInfo) {
            return !condition.test(registryInfo);
        }
    }

    public record And(List<ResourceCondition> conditions) implements ResourceCondition {
        @Override
        public ResourceConditionType<?> getType() {
            return AND;
        }

        @Override
        public boolean test(RegistryOps.RegistryInfoLookup registryInfo) {
            for (ResourceCondition condition : conditions) {
                if (!condition.test(registryInfo)) {
                    return false;
                }
            }
            return true;
        }
    }

    public record Or(List<ResourceCondition> conditions) implements ResourceCondition {
        @Override
        public ResourceConditionType<?> getType() {
            return OR;
        }

        @Override
        public boolean test(RegistryOps.RegistryInfoLookup registryInfo) {
            for (ResourceCondition condition : conditions) {
                if (condition.test(registryInfo)) {
                    return true;
                }
            }
            return false;
        }
    }
}
