/*
 * Converts an audience, made of an ID and a list of extension strings, to and from JSON. For
 * example, {"id":"a","extensions":["x"]} becomes IABAudience("a", ["x"]), and serialize produces
 * the same two keys.
 */
package ai.numbereight.audiences

import org.json.JSONArray
import org.json.JSONObject

data class IABAudience(val id: String, val extensions: List<String> = listOf()) {
    companion object {
        fun unserialize(jsonString: String): IABAudience {
            return unserialize(JSONObject(jsonString))
        }

        fun unserializeList(jsonString: String): List<IABAudience> {
            return unserialize(JSONArray(jsonString))
        }

        /**
         * Keeps array order, and throws JSONException if any element is not an object.
         */
        fun unserialize(json: JSONArray): List<IABAudience> {
            val res = mutableListOf<IABAudience>()
            json.let {
                for (i in 0 until it.length()) {
                    val obj = it.getJSONObject(i)
                    res.add(unserialize(obj))
                }
            }
            return res
        }

        /**
         * Both keys are required here, because getString and getJSONArray throw when one is
         * missing, so the default empty extensions list never applies while parsing.
         */
        fun unserialize(json: JSONObject): IABAudience {
            val audienceId = json.getString("id")
            val extensions = mutableListOf<String>()
            json.getJSONArray("extensions").also {
                for (i in 0 until it.length()) {
                    extensions.add(it.getString(i))
                }
            }
            return IABAudience(audienceId, extensions)
        }
    }

    fun serialize(): String {
        return serializeToObject().toString()
    }

    fun serializeToObject(): JSONObject {
        val json = JSONObject()
        json.put("id", id)

        val extArray = JSONArray().also {
            for (ext in extensions) {
                it.put(ext)
            }
        }
        json.put("extensions", extArray)
        return json
    }
}
