/*
 * Converts audience membership records to and from JSON: id, name and an "iab_ids" array, whose
 * items are handed to IABAudience's own serializer and parser. The companion parses a single
 * object or an array, reusing the per-object parser for each element.
 */
package ai.numbereight.audiences

import org.json.JSONArray
import org.json.JSONObject

data class Membership (
        val id: String,
        val name: String,
        val iabIds: List<IABAudience> = listOf()
) {

    // Serialization

    fun serialize(): String = serializeToObject().toString()

    /**
     * An empty iabIds list still writes an empty "iab_ids" array, which unserialize needs.
     */
    fun serializeToObject(): JSONObject {
        val obj = JSONObject()

        obj.put("id", id)
        obj.put("name", name)

        val iabIds = JSONArray()
        this.iabIds.forEach {
            iabIds.put(it.serializeToObject())
        }
        obj.put("iab_ids", iabIds)

        return obj
    }

    companion object {
        fun unserialize(jsonString: String): Membership = unserialize(JSONObject(jsonString))
        fun unserializeList(jsonString: String): List<Membership> = unserialize(JSONArray(jsonString))

        /**
         * If any element is not a JSON object, getJSONObject throws and no list is returned.
         */
        fun unserialize(json: JSONArray): List<Membership> {
            val list = mutableListOf<Membership>()
            for (i in 0 until json.length()) {
                val item = json.getJSONObject(i)
                list.add(unserialize(item))
            }
            return list
        }
        /**
         * Throws JSONException when "id", "name" or "iab_ids" is absent, so input must carry
         * "iab_ids" even though the constructor defaults it.
         */
        fun unserialize(json: JSONObject): Membership {
            val id: String = json.getString("id")
            val name: String = json.getString("name")

            val iabIds = mutableListOf<IABAudience>()
            val iabIdsJson = json.getJSONArray("iab_ids")
            for (i in 0 until iabIdsJson.length()) {
                val item = iabIdsJson.getJSONObject(i)
                iabIds.add(IABAudience.unserialize(item))
            }

            return Membership(id, name, iabIds)
        }
    }
}
