package ai.numbereight.sdk

/**
 * Defines any number of parameters, listed below, that tweak the parameters of a NumberEight
 * topic subscription. The most commonly used parameters for each topic are predefined as `Parameters.SENSITIVITY_REAL_TIME` etc.
 *
 *
 * Please see the predefined Parameters class fields for syntax and further documentation.
 *
 * @property filter The filter string represented by these parameters.
 *
 * @see .SENSITIVITY_REAL_TIME
 *
 * @see .SENSITIVITY_SMOOTH
 *
 * @see .SENSITIVITY_SMOOTHER
 *
 * @see .SENSITIVITY_LONG_TERM
 *
 * @see .CHANGES_ONLY
 *
 * @see .CHANGES_MOST_PROBABLE_ONLY
 *
 * @see .SIGNIFICANT_CHANGE
 *
 */
class Parameters private constructor(val filter: String) {

    /**
     * Concatenate `other` parameters. Add them all to the filter chain.
     *
     * @param other Another Parameters object.
     * @return A new Parameters object combining both filters. Useful for method chaining.
     * @see .and
     */
    fun and(other: Parameters): Parameters {
        // Filters are joined left to right with "|" and neither operand is changed. For example,
        // SENSITIVITY_SMOOTH.and(CHANGES_ONLY) gives "average:20s,3s|unique".
        // SENSITIVITY_REAL_TIME has an empty filter, so putting it first yields "|unique".
        return Parameters(filter + "|" + other.filter)
    }


    /**
     * These instances are shared by every caller. filter is a val, so one subscription cannot
     * alter another's parameters through them.
     */
    companion object {
        /**
         * Parameters for real-time or unfiltered data - i.e. data will be emitted as quickly as possible without any filtering.
         */
        @JvmField
        val SENSITIVITY_REAL_TIME = Parameters("")

        /**
         * Parameters for data that is smoothed with a rolling window of 20s, which decays after 3s.
         */
        @JvmField
        val SENSITIVITY_SMOOTH = Parameters("average:20s,3s")

        /**
         * Parameters for data that is smoothed with a rolling window of 1m, which decays after 8s.
         */
        @JvmField
        val SENSITIVITY_SMOOTHER = Parameters("average:1m,8s")

        /**
         * Parameters for data that is smoothed with a rolling window of 5m, which decays after 15s.
         */
        @JvmField
        val SENSITIVITY_LONG_TERM = Parameters("average:5m,15s")

        /**
         * Parameters for data that will only emit changes.
         */
        @JvmField
        val CHANGES_ONLY = Parameters("unique")

        /**
         * Parameters for data that will only emit the most probable changes.
         */
        @JvmField
        val CHANGES_MOST_PROBABLE_ONLY = Parameters("unique:1")

        /**
         * Parameters for data that will only emit when a significant change of 30% occurs.
         */
        @JvmField
        val SIGNIFICANT_CHANGE = Parameters("sigchange:0.3")

        /**
         * Provides custom parameters which will be applied to a subscription.
         *
         * @param filter The filter string to use as parameters.
         * @return New parameters object, using the provided filter.
         */
        @JvmStatic
        fun withFilter(filter: String): Parameters {
            // The string is not checked here. An empty filter gives the same filter as
            // SENSITIVITY_REAL_TIME.
            return Parameters(filter)
        }
    }

}
