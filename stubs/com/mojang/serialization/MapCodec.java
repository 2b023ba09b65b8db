// Stand-in for Mojang's libraries shipped with Minecraft (not the real code): only what this mod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.function.Function;
import java.util.function.Supplier;

// Reduced form: a codec for the fields of one map-shaped value.
public abstract class MapCodec<A> {
    /**
     * Decoding here reads the raw map value and encoding gets the map itself, where the library
     * passes a MapLike view and a RecordBuilder.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);

    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map);

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> base = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, T map) {
                return base.decode(ops, map).map(to);
            }

            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T map) {
                return base.encode(from.apply(input), ops, map);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> base = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return base.encode(input, ops, prefix == null || prefix.equals(ops.empty()) ? ops.emptyMap() : prefix);
            }

            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).map(a -> Pair.of(a, input));
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                return DataResult.success(value.get());
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
                return DataResult.success(map);
            }
        };
    }
}
