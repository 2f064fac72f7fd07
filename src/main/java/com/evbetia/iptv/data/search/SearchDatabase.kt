/*
 * Stores folded channel names per line and kind in one SQLite table for search. write replaces one
 * line's slice atomically. search folds the query the same way before handing its words to
 * RepoSuspendTask on the IO dispatcher, so stored and queried text match.
 */
package com.evbetia.iptv.data.search

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evbetia.iptv.data.repo.Channel
import com.evbetia.iptv.data.repo.RepoSuspendTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.Normalizer

data class SearchResult(val ids: List<String>, val more: Boolean)

/** The folded names of each line's channels, for search. */
class SearchDatabase(context: Context) : SQLiteOpenHelper(context, "search.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE names(id TEXT, line TEXT, kind TEXT, fold TEXT, adult INTEGER, ord INTEGER)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Replaces the names of [line]'s [kind] with [items], in their order. */
    fun write(line: String, kind: String, items: List<Channel>) = writableDatabase.run {
        beginTransaction()
        try {
            // The delete and all inserts commit together; a throw before setTransactionSuccessful
            // rolls everything back and leaves the old rows.
            delete("names", "line = ? AND kind = ?", arrayOf(line, kind))
            items.forEachIndexed { i, c ->
                insert("names", null, ContentValues().apply {
                    // ord is the list index from 0, keeping the channel order.
                    put("id", c.id); put("line", line); put("kind", kind); put("fold", fold(c.name)); put("adult", if (c.adult) 1 else 0); put("ord", i)
                })
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun search(query: String, line: String, kind: String, hideAdult: Boolean, limit: Int) = withContext(
        Dispatchers.IO,
        RepoSuspendTask(ArrayList(fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }), line, kind, hideAdult, limit, this, null)
            as suspend CoroutineScope.() -> SearchResult,
    )

    /**
     * É lowercases to é, NFD splits it into e and a combining mark, and the mark is removed,
     * leaving e.
     */
    companion object {
        /** Lower case with accents dropped. */
        fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    }
}
