/*
 * Declares a place as mutable major and minor categories plus a read-only context. The nested
 * context interface holds Knowledge values keyed by Index. They can be read or written one index
 * at a time, through the home and work shortcuts, or in bulk by copying them out as a map or
 * mapping them in from one.
 */
package ai.numbereight.sdk.types

interface INEPlace {
    var major: NEPlace.Major
    var minor: NEPlace.Minor
    val context: NEPlace.Context

    interface INEPlaceContext {
        fun copyAsMap(): Map<@JvmSuppressWildcards NEPlace.Context.Index, @JvmSuppressWildcards NEPlace.Context.Knowledge>

        fun mapKnowledgesFrom(contextMap: Map<@JvmSuppressWildcards NEPlace.Context.Index, @JvmWildcard NEPlace.Context.Knowledge>)

        fun getKnowledgeAt(index: NEPlace.Context.Index): NEPlace.Context.Knowledge

        fun setKnowledgeAt(index: NEPlace.Context.Index, knowledge: NEPlace.Context.Knowledge)

        var home: NEPlace.Context.Knowledge
        var work: NEPlace.Context.Knowledge
    }
}
