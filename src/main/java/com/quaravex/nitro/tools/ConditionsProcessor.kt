/*
 * Parses a rule map into two groups of conditions, "all" and "any", where each condition compares
 * a property's current value with a fixed value, and reports one combined boolean to an observer.
 * Construction reads the union flag and both lists, builds each entry through Condition.of, and
 * subscribes to CHANGED notifications on every condition's property. It then evaluates once. Each
 * later property update re-runs checkConditions, which writes reached. The setter of reached calls
 * the observer only when the value actually flips, so an initial result of false stays silent.
 */
package com.quaravex.nitro.tools

import com.quaravex.nitro.interfaces.Observing

import java.util.EnumSet

/**
 * Evaluates the given conditions and notifies the observer whenever their combined result changes.
 */
class ConditionsProcessor(rules: Map<String, Any?>, private var observer: ConditionsObserver?) {
    private val union: Boolean

    /**
     * The rules must hold a "conditions" map, because the cast throws when the key is missing.
     */
    private val conditions: Map<String, Any> = rules["conditions"] as Map<String, Any>
    private var allConditions: Set<Condition<*>>
    private var anyConditions: Set<Condition<*>>
    /**
     * Starts false, so the first evaluation notifies the observer only if the conditions already
     * hold.
     */
    var reached: Boolean = false
        private set(hasReached) {
            if (field != hasReached) {
                field = hasReached
                observer?.onConditionsValueChanged(field)
            }
        }

    init {
        union = Utils.getBooleanValue(rules["union"], false)
        // A missing "all" or "any" list becomes an empty set rather than null, which
        // checkConditions relies on.
        allConditions = parseConditions(conditions["all"] as List<Map<String, Any?>>?) ?: emptySet()
        anyConditions = parseConditions(conditions["any"] as List<Map<String, Any?>>?) ?: emptySet()

        observeProperties(allConditions)
        observeProperties(anyConditions)

        // Runs after the subscriptions are in place, so reached reflects the state at construction
        // without waiting for a property change.
        checkConditions()
    }

    private fun parseConditions(conditions: List<Map<String, Any?>>?): Set<Condition<*>>? {
        // Unsupported entries are dropped here, so checkConditions never calls their throwing
        // isTrue.
        return conditions?.map { Condition.of(it) }
                    ?.filter { it != Condition.Unsupported }
                    ?.toSet()
    }

    private fun observeProperties(conditions: Set<Condition<*>>) {
        conditions.forEach {
            // Conditions without a resolved property are skipped. Any change to any watched
            // property re-evaluates both groups.
            it.property?.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), object: Observing<Any?> {
                override fun onUpdate(o: Any?) {
                    checkConditions()
                }
            })
        }
    }

    private fun checkConditions() {
        val allMeets = allConditions.all { it.isTrue() }
        // An empty "any" group counts as met. An empty "all" group is met through all() on an
        // empty set.
        val anyMeets = anyConditions.isEmpty() || anyConditions.any { it.isTrue() }

        // When union is set, both groups must hold; otherwise either group is enough. With union,
        // an empty group counts as met; without it, an empty group is ignored and only the other
        // group decides.
        reached = if (union) allMeets && anyMeets
                  else if (allConditions.isEmpty()) anyMeets
                  else if (anyConditions.isEmpty()) allMeets
                  else allMeets || anyMeets
    }

    interface ConditionsObserver {
        fun onConditionsValueChanged(reached: Boolean)
    }


    /**
     * Subclasses parse value in their constructors, while of assigns property afterwards.
     */
    sealed class Condition<out T>(value: T) {
        protected val value = value
        var property: Property<*>? = null
            private set

        abstract fun isTrue(): Boolean

        object Unsupported: Condition<Unit>(Unit) {
            override fun isTrue(): Boolean {
                throw UnsupportedOperationException()
            }
        }

        /**
         * The comparison value is parsed once here, so a non-numeric rule value throws while the
         * rule is built.
         */
        class LessThan(private val orEqual: Boolean, value: String): Condition<Long>(value.toLong()) {
            override fun isTrue(): Boolean {
                // A missing property value fails the check, and a non-numeric one throws
                // NumberFormatException. The same holds for GreaterThan.
                val numberValue = property?.value()?.toString()?.toLong()
                return if (orEqual) numberValue != null && numberValue <= value
                       else numberValue != null && numberValue < value
            }
        }

        class GreaterThan(private val orEqual: Boolean, value: String): Condition<Long>(value.toLong()) {
            override fun isTrue(): Boolean {
                val numberValue = property?.value()?.toString()?.toLong()
                return if (orEqual) numberValue != null && numberValue >= value
                       else numberValue != null && numberValue > value
            }
        }

        class Equals(private val not: Boolean, value: String): Condition<String>(value) {
            override fun isTrue(): Boolean {
                val propValue = property?.value()?.toString()
                // A missing property value compares as null, which is never equal. For example,
                // "!=" with value "5" is true when the property has no value.
                return propValue.equals(value, false).let { if (not) !it else it }
            }
        }

        /**
         * For example, condition "%3" with value "1" holds for a property value of 7, since 7 % 3
         * = 1. It fails for -7, because -7 % 3 is -1 in Kotlin.
         */
        class ModulusBy(private val divider: Long, value: String): Condition<Long>(value.toLong()) {
            override fun isTrue(): Boolean {
                return property?.value()?.toString()?.toLong()
                        ?.let { it % divider == value } ?: false
            }
        }

        companion object {

            fun of(conditionData: Map<String, Any?>): Condition<*> {
                val property = conditionData[KEY_PROPERTY] as String
                val condition = conditionData[KEY_CONDITION] as String
                val value = conditionData[KEY_VALUE] as String

                return when (condition) {
                    "==" -> { Equals(false, value) }
                    "!=" -> { Equals(true, value) }
                    ">" -> { GreaterThan(false, value) }
                    ">=" -> { GreaterThan(true, value) }
                    "<" -> { LessThan(false, value) }
                    "<=" -> { LessThan(true, value) }
                    else -> {
                        if (condition.startsWith("%")) {
                            // The startsWith check makes this index 0, so the divider is
                            // everything after the leading percent sign, e.g. 3 for "%3".
                            val startOfDivider = condition.indexOf("%") + 1
                            val divider = condition.substring(startOfDivider).toLong()
                            ModulusBy(divider, value)
                        } else {
                            LoggerManager.error("Unsupported condition: %s", condition)
                            Unsupported
                        }
                    }
                }.apply {
                    // Runs for every result, Unsupported included, and resolves the property name
                    // given in the rule.
                    this.property = Utils.getDependsOnProperty(property)
                }
            }
        }
    }

    companion object {
        private const val KEY_ALL = "all"
        private const val KEY_ANY = "any"
        private const val KEY_UNION = "union"
        private const val KEY_CONDITIONS = "conditions"
        private const val KEY_PROPERTY = "property"
        private const val KEY_CONDITION = "condition"
        private const val KEY_VALUE = "value"
    }
}
