/*
 * Stand-in for DataFixerUpper's Codec, written for this project's build; not the library's code.
 * A codec here only decodes: it reads the JSON form of a value and gives the decoded value or an
 * error.
 */
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    DataResult<A> decodeJson(JsonElement json);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return decodeJson(ops.toJson(input));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }
}
