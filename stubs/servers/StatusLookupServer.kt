// Stand-in: replaces the pole status lookup server (status-lookup.example) that
// PoleStatusLookupClient asks; it searches the plain CSV file LocalServers.polesFile.
package lv.sybevex.poleinspection.servers

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

internal object StatusLookupServer {
    fun handle(exchange: HttpExchange) {
        exchange.requireMethod("GET")
        if (exchange.requestURI.path != "/api/v1/status-search.php") throw HttpError(404, "Nav atrasts.")
        val query = exchange.query()
        val objectId = query["object_id"].orEmpty().trim()
        require(objectId.isNotEmpty()) { "Nav norādīts object_id." }
        val dataset = query["dataset"].orEmpty().trim()
        val toId = query["to_id"].orEmpty().trim()
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 10

        // A search: object_id matches as a substring, like a search box; dataset and to_id filter,
        // keeping poles that have none (sent as JSON null).
        val rows = LocalServers.polesFile.readLines().drop(1).filter { it.isNotBlank() }.map { it.split(',') }
            .filter { it[0].contains(objectId, ignoreCase = true) }
            .filter { dataset.isEmpty() || it[1].isEmpty() || it[1].equals(dataset, ignoreCase = true) }
            .filter { toId.isEmpty() || it[2].isEmpty() || it[2] == toId }
        val items = JSONArray()
        rows.drop((page - 1) * perPage).take(perPage).forEach { row ->
            items.put(
                JSONObject()
                    .put("object_id", row[0])
                    .put("dataset", row[1].ifEmpty { JSONObject.NULL })
                    .put("to_id", row[2].ifEmpty { JSONObject.NULL })
                    .put("status", row[3])
                    .apply { row.getOrNull(4)?.toIntOrNull()?.let { put("photo_count", it) } }
            )
        }
        exchange.reply(200, JSONObject().put("ok", true).put("items", items))
    }
}
