/*
 * Keeps the SQLite table of queued HTTP requests. onCreate builds the table. A schema upgrade and
 * deleteDatabase both drop it and build it again, so every stored request is lost in either case.
 */
package com.drabeza.faster.sdk.services.queue

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class RequestQueueDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS lets deleteDatabase call this after its drop, and does no harm on a first
        // open. Priority is stored twice, as its text and as a numeric level, and AUTOINCREMENT
        // keeps _id values from being reused.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS request_queue (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "http_method TEXT NOT NULL, " +
                "path TEXT NOT NULL, " +
                "body TEXT, " +
                "priority TEXT NOT NULL, " +
                "priority_level INTEGER NOT NULL, " +
                "created_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change empties the queue rather than carrying rows over.
        deleteDatabase(db)
    }

    /**
     * Drops every queued request: the table is made anew, so the open database stays usable.
     */
    fun deleteDatabase(db: SQLiteDatabase = writableDatabase) {
        db.execSQL("DROP TABLE IF EXISTS request_queue")
        onCreate(db)
    }

    private companion object {
        const val DATABASE_NAME = "faster_request_queue.db"
        /**
         * Raising this number makes the next open run onUpgrade, which empties the queue.
         */
        const val DATABASE_VERSION = 1
    }
}
