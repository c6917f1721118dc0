/*
 * Reads the services' JSON answers with the kotlinx.serialization tree model. The extract
 * functions accept any text and return empty or null. The parse functions expect a fixed shape and
 * throw when the text or its shape does not match.
 */
package co.obvidex.uploader

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The first value found for [key], searching nested objects and arrays in document order; empty
 * when the key is missing, its value is not a plain value, or the text is not JSON.
 */
fun extractJsonString(json: String, key: String): String {
    val root = runCatching { Json.parseToJsonElement(json) }.getOrNull() ?: return ""
    return findPrimitive(root, key)?.content.orEmpty()
}

/**
 * A number, or a string holding one (Facebook sends offsets as strings); null otherwise.
 */
fun extractJsonLong(json: String, key: String): Long? = extractJsonString(json, key).toLongOrNull()

/**
 * An object's own key is checked before its children, so {"a":{"id":1},"id":2} gives 2. A JSON
 * null there is skipped and the search goes on into the values, so {"id":null,"a":{"id":1}} gives
 * 1. Nested objects and arrays are never returned.
 */
private fun findPrimitive(element: JsonElement, key: String): JsonPrimitive? = when (element) {
    is JsonObject -> (element[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?: element.values.firstNotNullOfOrNull { findPrimitive(it, key) }
    is JsonArray -> element.firstNotNullOfOrNull { findPrimitive(it, key) }
    else -> null
}

/**
 * The text to place between the quotes of a JSON string.
 */
fun String.jsonEscaped(): String = JsonPrimitive(this).toString().removeSurrounding("\"")

/**
 * Every element becomes a creator, and a missing field becomes "", so no entry is dropped.
 */
fun parseObvidexContentCreators(json: String): List<ObvidexContentCreator> =
    jsonObjects(json).map { ObvidexContentCreator(it.field("id"), it.field("legalName"), it.field("typeOf")) }

fun parseObvidexChannels(json: String): List<ObvidexChannel> =
    jsonObjects(json).map {
        ObvidexChannel(it.field("id"), it.field("name"), it.field("description"), it.field("categoryId"))
    }

fun parseObvidexCategories(json: String): List<ObvidexCategory> =
    jsonObjects(json).map { ObvidexCategory(it.field("id"), it.field("name")) }

/**
 * Graph's {"data":[{"id","name","access_token"}],"paging":{…}}; only this page of results.
 */
fun parseFacebookPages(json: String): List<FacebookPage> =
    Json.parseToJsonElement(json).jsonObject["data"]?.jsonArray.orEmpty().map { it.jsonObject }
        .map { FacebookPage(it.field("id"), it.field("name"), it.field("access_token")) }

/**
 * Throws when the text is not a JSON array or an element is not an object.
 */
private fun jsonObjects(json: String): List<JsonObject> =
    Json.parseToJsonElement(json).jsonArray.map { it.jsonObject }

// An id may arrive as a number or a string; either gives its text.
private fun JsonObject.field(name: String): String =
    (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()
