/*
 * Fetches a pole's status from a remote search endpoint on background threads and returns the
 * result through a callback. lookupAsync trims and checks the id, then hands lookup to a
 * two-thread daemon pool. lookup builds the GET query, reads the body and passes it to
 * parseSnapshot, which gathers candidate objects from several possible JSON shapes and keeps the
 * first one that matches. Any failure along the way ends in a null Snapshot rather than an
 * exception.
 */
package lv.sybevex.poleinspection.runtime

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object PoleStatusLookupClient {
    private const val TAG = "PoleStatusLookup"
    private const val CONNECT_TIMEOUT_MS = 1_200
    private const val READ_TIMEOUT_MS = 1_800

    /**
     * Result of a matched item: status is trimmed and lowercased, and photoCount is null when the
     * field is absent, JSON null or negative.
     */
    data class Snapshot(
        val objectId: String,
        val status: String,
        val photoCount: Int?,
        val dataset: String?,
        val toId: String?
    )

    /**
     * With two daemon threads, at most two lookups run at once and later ones queue; the threads
     * never keep the process alive.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "example-status-lookup").apply { isDaemon = true }
    }

    /**
     * Safe best-effort lookup.
     * Does NOT throw and does NOT block the UI thread.
     * Invokes the callback with null on any error.
     */
    fun lookupAsync(
        objectId: String,
        dataset: String?,
        toId: String?,
        callback: (Snapshot?) -> Unit
    ) {
        val normalizedObjectId = objectId.trim()
        // A blank id is answered at once on the caller's thread, and no request is made.
        if (normalizedObjectId.isEmpty()) {
            callback(null)
            return
        }

        // If submitting the task throws, for example on rejected execution, the callback still
        // gets null after a warning is logged.
        runCatching {
            // The callback runs on a pool thread, so a caller that touches UI must switch threads
            // itself.
            executor.execute {
                val result = lookup(
                    objectId = normalizedObjectId,
                    dataset = dataset,
                    toId = toId
                )
                callback(result)
            }
        }.onFailure { error ->
            Log.w(TAG, "STATUS LOOKUP enqueue failed: ${error.message}")
            callback(null)
        }
    }

    private fun lookup(
        objectId: String,
        dataset: String?,
        toId: String?
    ): Snapshot? {
        // Declared outside runCatching so the also block can disconnect it whether the request
        // succeeded, returned early or threw.
        var connection: HttpURLConnection? = null

        return runCatching {
            val query = buildString {
                append("object_id=")
                append(urlEncode(objectId))

                if (!dataset.isNullOrBlank()) {
                    append("&dataset=")
                    append(urlEncode(dataset.trim()))
                }

                if (!toId.isNullOrBlank()) {
                    append("&to_id=")
                    append(urlEncode(toId.trim()))
                }

                // Only the first page of at most ten rows is requested, so a match beyond it is
                // never seen.
                append("&page=1")
                append("&per_page=10")
            }

            val requestUrl = URI.create("https://status-lookup.example/api/v1/status-search.php?$query").toURL()

            connection = (requestUrl.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doInput = true
                doOutput = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }

            val responseCode = connection!!.responseCode
            // A non-2xx response closes the error stream and yields null without parsing.
            if (responseCode !in 200..299) {
                runCatching { connection!!.errorStream?.close() }
                Log.w(TAG, "STATUS LOOKUP HTTP $responseCode: object_id=$objectId")
                return@runCatching null
            }

            val responseText = BufferedReader(
                InputStreamReader(connection!!.inputStream, StandardCharsets.UTF_8)
            ).use { it.readText() }

            parseSnapshot(
                responseText = responseText,
                requestedObjectId = objectId,
                requestedDataset = dataset,
                requestedToId = toId
            )
        }.onFailure { error ->
            Log.w(
                TAG,
                "STATUS LOOKUP ignored: object_id=$objectId, ${error.javaClass.simpleName}: ${error.message}"
            )
        }.getOrNull().also {
            // This runs after success and failure alike, and any error from disconnect is
            // swallowed.
            runCatching { connection?.disconnect() }
        }
    }

    private fun parseSnapshot(
        responseText: String,
        requestedObjectId: String,
        requestedDataset: String?,
        requestedToId: String?
    ): Snapshot? {
        val root = JSONObject(responseText)

        // A response is rejected only when ok is present and does not read as true; a missing ok
        // is accepted.
        if (root.has("ok") && !root.optBoolean("ok", false)) {
            return null
        }

        // Candidates are collected in a fixed order: top-level items, results, rows, item and
        // pole, then the same keys under data. The first candidate that passes every filter wins.
        val candidates = mutableListOf<JSONObject>()

        addArrayObjects(root.optJSONArray("items"), candidates)
        addArrayObjects(root.optJSONArray("results"), candidates)
        addArrayObjects(root.optJSONArray("rows"), candidates)

        root.optJSONObject("item")?.let(candidates::add)
        root.optJSONObject("pole")?.let(candidates::add)

        root.optJSONObject("data")?.let { data ->
            addArrayObjects(data.optJSONArray("items"), candidates)
            addArrayObjects(data.optJSONArray("results"), candidates)
            addArrayObjects(data.optJSONArray("rows"), candidates)

            data.optJSONObject("item")?.let(candidates::add)
            data.optJSONObject("pole")?.let(candidates::add)
        }

        return candidates
            .asSequence()
            .mapNotNull { item ->
                val objectId = firstNonBlank(
                    item.optText("object_id"),
                    item.optText("id")
                ) ?: return@mapNotNull null

                // This is an exact, case-sensitive match against the trimmed requested id, and
                // object_id takes precedence over id.
                if (objectId != requestedObjectId) {
                    return@mapNotNull null
                }

                val dataset = firstNonBlank(
                    item.optText("dataset"),
                    item.optText("Dataset"),
                    item.optText("dataset_code")
                )

                val toId = firstNonBlank(
                    item.optText("to_id"),
                    item.optText("TO_ID")
                )

                // A dataset mismatch rejects the item only when both sides are non-blank, and the
                // comparison ignores case, so a request for "AB" accepts an item with "ab". An
                // item with no dataset still matches.
                if (
                    !requestedDataset.isNullOrBlank() &&
                    !dataset.isNullOrBlank() &&
                    !requestedDataset.equals(dataset, ignoreCase = true)
                ) {
                    return@mapNotNull null
                }

                // to_id is compared case-sensitively, and again only when both sides are present.
                if (
                    !requestedToId.isNullOrBlank() &&
                    !toId.isNullOrBlank() &&
                    requestedToId != toId
                ) {
                    return@mapNotNull null
                }

                val status = item.optText("status").orEmpty()
                    .trim()
                    .lowercase(Locale.ROOT)

                // An item without a usable status is skipped, so a later candidate can still
                // match.
                if (status.isEmpty()) {
                    return@mapNotNull null
                }

                val photoCount = if (item.has("photo_count") && !item.isNull("photo_count")) {
                    // optInt returns -1 for text that cannot be parsed, so "abc" or -3 both become
                    // null, while the string "5" becomes 5.
                    item.optInt("photo_count", -1).takeIf { it >= 0 }
                } else {
                    null
                }

                Snapshot(
                    objectId = objectId,
                    status = status,
                    photoCount = photoCount,
                    dataset = dataset,
                    toId = toId
                )
            }
            .firstOrNull()
    }

    private fun addArrayObjects(array: JSONArray?, target: MutableList<JSONObject>) {
        if (array == null) return

        for (index in 0 until array.length()) {
            // Elements that are not objects are skipped.
            array.optJSONObject(index)?.let(target::add)
        }
    }

    // A JSON null reads as absent, not as the text "null".
    private fun JSONObject.optText(name: String): String? = if (isNull(name)) null else optString(name)

    /**
     * The argument order sets key priority, and the winning value comes back trimmed.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        for (value in values) {
            if (!value.isNullOrBlank()) {
                return value.trim()
            }
        }
        return null
    }

    /**
     * Form-style encoding turns spaces into plus signs.
     */
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }
}
