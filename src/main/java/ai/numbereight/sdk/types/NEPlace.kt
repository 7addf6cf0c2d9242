/*
 * Wraps a place as a major and minor category plus a Context of home and work knowledge, all held
 * in native memory behind external accessors. The init block writes the constructor's categories,
 * Unknown by default, through the native setters, which works because NEType's init has already
 * created the native object. Context keeps one Knowledge per Index. copyAsMap and
 * mapKnowledgesFrom move that store to and from a Kotlin map. unserialize rebuilds a place from
 * its serialized string.
 */
package ai.numbereight.sdk.types

class NEPlace @JvmOverloads constructor(
    major: Major = Major.Unknown,
    minor: Minor = Minor.Unknown
) : NEType(), INEPlace {
    override var major: Major
        external get
        external set
    override var minor: Minor
        external get
        external set
    override val context: Context
        external get

    init {
        this.major = major
        this.minor = minor
    }

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class Major {
        Unknown
    }

    @Suppress("unused")
    enum class Minor {
        Unknown
    }

    /**
     * What is known about the place at each index; home and work read and write their own index.
     */
    class Context : NEType(), INEPlace.INEPlaceContext {
        external override fun getKnowledgeAt(index: Index): Knowledge
        external override fun setKnowledgeAt(index: Index, knowledge: Knowledge)

        /**
         * Iterates Index.values(), so the map has an entry for both Home and Work, each read
         * natively.
         */
        override fun copyAsMap(): Map<Index, Knowledge> = Index.values().associateWith { getKnowledgeAt(it) }

        override fun mapKnowledgesFrom(contextMap: Map<Index, Knowledge>) {
            // Only the indices present in the map are written; any index missing from it keeps its
            // current knowledge.
            contextMap.forEach { (index, knowledge) -> setKnowledgeAt(index, knowledge) }
        }

        override var home: Knowledge
            get() = getKnowledgeAt(Index.Home)
            set(knowledge) = setKnowledgeAt(Index.Home, knowledge)
        override var work: Knowledge
            get() = getKnowledgeAt(Index.Work)
            set(knowledge) = setKnowledgeAt(Index.Work, knowledge)

        protected external override fun create()
        protected external override fun destroy()

        @Suppress("unused")
        enum class Index {
            Home, Work
        }

        @Suppress("unused")
        enum class Knowledge {
            Unknown, No, Yes
        }
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEPlace
    }
}
