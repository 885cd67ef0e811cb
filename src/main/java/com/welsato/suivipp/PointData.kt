/*
 * Immutable value holding x and y floats plus p, which defaults to 1.0 when omitted.
 */
package com.welsato.suivipp

data class PointData(
    val x: Float,
    val y: Float,
    val p: Float = 1.0f
)
