/*
 * Final marker class whose private constructor blocks instantiation from other classes.
 */
package com.fennorex.kotlin.jvm.internal;

public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
