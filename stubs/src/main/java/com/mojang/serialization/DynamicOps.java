/*
 * Stand-in for DataFixerUpper's DynamicOps, written for this project's build; not the library's
 * code. Only the JSON form exists here: an ops object can turn its values into Gson elements.
 */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    /** The value as a Gson element, which the stand-in codecs decode. */
    JsonElement toJson(T value);
}
