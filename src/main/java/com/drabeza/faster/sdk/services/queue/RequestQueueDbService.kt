/*
 * Keeps outgoing requests in a SQLite table that acts as a priority queue. queueAdd stores a
 * Request, with its body as Moshi JSON. queuePeek rebuilds the head row without deleting it, so a
 * caller pairs it with remove(id) once done. removeQueueLast drops the least urgent row. Writes go
 * through prepareForWrite, which logs SQLite failures, asks the helper to delete the database and
 * returns -1, and one shared instance comes from getInstance.
 */
package com.drabeza.faster.sdk.services.queue

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.Date

class RequestQueueDbService private constructor(
    context: Context,
    moshi: Moshi
) {
    private val mapAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter<Map<String, Any?>>(Map::class.java)
    private val dbHelper = RequestQueueDbHelper(context)
    private val db: SQLiteDatabase = dbHelper.writableDatabase

    internal fun queueAdd(request: Request): Long {
        val values = ContentValues()
        values.put("http_method", request.method.name)
        values.put("path", request.path)
        values.put("body", mapAdapter.toJson(request.body))
        values.put("priority", request.priority.name)
        // The enum name is what queuePeek parses back, while the numeric level is used only for
        // sorting.
        values.put("priority_level", request.priority.level)
        values.put("created_at", request.createdAt.time)

        // Gives the new row id, or -1 from insert itself or from a write error caught in
        // prepareForWrite.
        return prepareForWrite(db) { db ->
            db.insert("request_queue", null, values)
        }.toLong()
    }

    internal fun queuePeek(): RequestRow? {
        val projection = arrayOf(
            "_id",
            "http_method",
            "path",
            "body",
            "priority",
            "priority_level",
            "created_at"
        )

        // Highest level first, then oldest: of rows (level 2, t=100), (level 2, t=50) and (level
        // 1, t=10), the head is (level 2, t=50).
        val sortBy = "priority_level DESC, created_at ASC"

        val cursor =  db.query(
            "request_queue",
            projection,
            null,
            null,
            null,
            null,
            sortBy,
            "1"
        )

        // An unknown enum name or unparsable JSON throws inside this block; it is logged and null
        // is returned, the same result as for an empty table.
        try {
            cursor.use {
                if (it.moveToFirst()) {
                    val id        = it.getLong(it.getColumnIndex("_id"))
                    val httpMethod = it.getString(it.getColumnIndex("http_method"))
                    val path       = it.getString(it.getColumnIndex("path"))
                    val body       = it.getString(it.getColumnIndex("body"))
                    val priority   = it.getString(it.getColumnIndex("priority"))
                    val createdAt  = it.getLong(it.getColumnIndex("created_at"))

                    val parsedMethod   = HttpMethod.valueOf(httpMethod)
                    val parsedBody     = mapAdapter.fromJson(body)
                    val parsedPriority = RequestPriority.valueOf(priority)
                    val parsedDate     = Date(createdAt)

                    val request = Request(parsedMethod, path, parsedBody, parsedPriority, parsedDate)
                    return RequestRow(id, request)
                }
            }
        } catch (ex: Exception) {
            Log.error("Error while trying to use the db cursor", ex)
        }

        return null
    }

    /**
     * Returns the row count, or 0 when the query gives no row or reading it throws.
     */
    internal fun queueSize(): Int {
        val cursor = db.rawQuery("SELECT count(*) FROM request_queue", null)
        try {
            cursor.use {
                if (it.moveToFirst()) {
                    return it.getLong(0).toInt()
                }
            }
        } catch (ex: Exception) {
            Log.error("Error while trying to use the db cursor", ex)
        }
        return 0
    }

    internal fun remove(requestId: Long): Boolean {
        val whereClause = "_id = ?"
        val whereArgs   = arrayOf(requestId.toString())
        // The -1 from a failed write fails the > 0 test, so a write error gives false just like an
        // id that matched no row.
        return prepareForWrite(db) { db ->
            db.delete("request_queue", whereClause, whereArgs)
        }.toInt() > 0
    }

    internal fun removeQueueLast() {
        val projection = arrayOf(
            "_id",
            "priority_level",
            "created_at"
        )

        // Reverse of queuePeek's order, so the lowest level and the newest row within it come
        // first; in the example there that is (level 1, t=10).
        val sortBy = "priority_level ASC, created_at DESC"

        // Read only after the cursor is closed, so nothing is deleted for an empty table or when
        // reading throws.
        var id: Long? = null

        val cursor =  db.query(
            "request_queue",
            projection,
            null,
            null,
            null,
            null,
            sortBy,
            "1"
        )

        try {
            cursor.use {
                if (it.moveToFirst()) {
                    id = it.getLong(it.getColumnIndex("_id"))
                }
            }
        } catch (ex: Exception) {
            Log.error("Error while trying to use the db cursor", ex)
        }

        id?.let {
            val whereClause = "_id = ?"
            val whereArgs   = arrayOf(it.toString())
            prepareForWrite(db) { db ->
                db.delete("request_queue", whereClause, whereArgs)
            }
        }
    }

    /**
     * Passes the write's numeric result through; an SQLiteException or StackOverflowError triggers
     * the database deletion and becomes -1, so callers never see these exceptions.
     */
    private fun prepareForWrite(db: SQLiteDatabase, block: (SQLiteDatabase) -> Number): Number {
        return try {
            block.invoke(db)
        } catch (ex: SQLiteException) {
            handleSqlWriteError(ex)
            @Suppress("ReturnCount")
            return -1
        } catch (ex: StackOverflowError) {
            handleSqlWriteError(ex)
            @Suppress("ReturnCount")
            return -1
        }
    }

    private fun handleSqlWriteError(ex: Throwable) {
        Log.error("Write to SQLite failed. The database will be deleted :/", ex)
        dbHelper.deleteDatabase()
    }


    companion object {
        private var instance: RequestQueueDbService? = null

        /**
         * Only the first call's context and moshi build the instance, and later arguments are
         * ignored; synchronized so concurrent first calls share one object.
         */
        @Synchronized
        fun getInstance(context: Context, moshi: Moshi): RequestQueueDbService {
            instance = instance ?: RequestQueueDbService(context, moshi)
            return instance!!
        }
    }
}
