// Stand-in for the Mapbox Maps SDK v10 (style expressions), written from its callers in
// proxy/mapbox/ProxyMapBox.kt; not the SDK's code.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonArray

/** A style expression: an operator name followed by its arguments (numbers or expressions). */
class Expression private constructor(private val operator: String, private val arguments: List<Any>) {

    /** The expression as a JSON array, e.g. ["interpolate",["linear"],["zoom"],0.0,0.6]. */
    fun toJson(): String = toJsonArray().toString()

    private fun toJsonArray(): JsonArray {
        val array = JsonArray()
        array.add(operator)
        for (argument in arguments) {
            when (argument) {
                is Expression -> array.add(argument.toJsonArray())
                is Number -> array.add(argument)
            }
        }
        return array
    }

    open class ExpressionBuilder internal constructor() {
        internal val arguments = ArrayList<Any>()

        fun literal(value: Double) {
            arguments.add(value)
        }

        fun zoom() {
            arguments.add(Expression("zoom", emptyList()))
        }
    }

    class InterpolatorBuilder internal constructor() : ExpressionBuilder() {
        fun linear() {
            arguments.add(Expression("linear", emptyList()))
        }

        /** One stop: its input value and its output value. */
        fun stop(block: ExpressionBuilder.() -> Unit) {
            arguments.addAll(ExpressionBuilder().apply(block).arguments)
        }
    }

    companion object {
        fun interpolate(block: InterpolatorBuilder.() -> Unit): Expression =
            Expression("interpolate", InterpolatorBuilder().apply(block).arguments)
    }
}
