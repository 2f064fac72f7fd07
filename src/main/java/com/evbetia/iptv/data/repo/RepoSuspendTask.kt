/*
 * Runs one of three suspendable jobs in a single class, chosen by the variant that each
 * constructor sets. invoke copies the receiver through n, which builds a fresh instance from the
 * same fields, and then drives that copy's q with Unit; q is the resumable body. The int label is
 * the resume point for variants 0 and 2 and carries the row limit for variant 1, while state holds
 * whatever must survive a suspension. Before returning COROUTINE_SUSPENDED, q stores label 1 and
 * the needed state, so the next q call takes the resume branch.
 */
package com.evbetia.iptv.data.repo

import android.os.Build

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import unnamed.b03
import unnamed.h33
import unnamed.ml2
import unnamed.r62
import unnamed.vu1
import unnamed.yc1

import com.evbetia.iptv.data.search.SearchDatabase
import com.evbetia.iptv.data.search.SearchResult
import com.evbetia.iptv.feature.live.LiveSection
import com.evbetia.iptv.feature.live.LiveViewModel

/**
 * One coroutine body class shared by three tasks, picked by [variant]:
 * 0 registers the device with the panel, 1 runs a name search, 2 retries
 * showing the channel list after short delays.
 */
class RepoSuspendTask : h33, (Any?, Any?) -> Any? {
    /**
     * What target, primary, secondary and flag hold depends on variant: a DeviceRepository, email,
     * MAC and skip-PIN flag for 0; a SearchDatabase, line, kind and hide-adult flag for 1; a
     * LiveViewModel, a vu1, an r62 and an enabled flag for 2.
     */
    @JvmField
    val variant: Int

    @JvmField
    val target: Any?

    @JvmField
    val primary: Any?

    @JvmField
    val secondary: Any?

    @JvmField
    val flag: Boolean

    /**
     * Variant 1 keeps its word list here, variant 2 keeps its iterator of pending values across a
     * suspension, and variant 0 holds the value passed to n until q clears it.
     */
    @JvmField
    var state: Any? = null

    /**
     * Resume point for variants 0 and 2: 0 on the first run, 1 after a suspension, and any other
     * value makes q fail. Variant 1 reuses it to carry the result limit.
     */
    @JvmField
    var label: Int = 0

    constructor(
        words: ArrayList<String>, line: String, kind: String, hideAdult: Boolean,
        limit: Int, database: SearchDatabase, completion: Continuation<Any?>?
    ) : super(2, completion) {
        variant = 1
        state = words
        primary = line
        secondary = kind
        flag = hideAdult
        // The limit is parked in label rather than in a field of its own, and n reads it back from
        // there.
        label = limit
        target = database
    }

    constructor(
        repository: DeviceRepository, email: String, mac: String,
        skipPin: Boolean, completion: Continuation<Any?>?
    ) : super(2, completion) {
        variant = 0
        target = repository
        primary = email
        secondary = mac
        flag = skipPin
    }

    constructor(
        enabled: Boolean, viewModel: LiveViewModel, visible: vu1, counter: r62, completion: Continuation<Any?>?
    ) : super(2, completion) {
        variant = 2
        flag = enabled
        target = viewModel
        primary = visible
        secondary = counter
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?, o1: Any?): Any? = (n(o1 as Continuation<Any?>, o) as RepoSuspendTask).q(Unit)

    @Suppress("UNCHECKED_CAST")
    override fun n(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        when (variant) {
            0 -> {
                val task = RepoSuspendTask(
                    target as DeviceRepository, primary as String, secondary as String, flag, completion
                )
                // Only variant 0 keeps the incoming value; the other two copies drop it.
                task.state = value
                return task
            }
            1 -> {
                return RepoSuspendTask(
                    state as ArrayList<String>, primary as String, secondary as String, flag, label,
                    target as SearchDatabase, completion
                )
            }
            else -> {
                return RepoSuspendTask(flag, target as LiveViewModel, primary as vu1, secondary as r62, completion)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun q(o: Any?): Any? {
        when (variant) {
            0 -> {
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume after register suspended, the outcome passed in is checked by
                    // ml2.k inside the try. A failure reported on resume is therefore dropped like
                    // one thrown on the first run, and Unit is returned either way.
                    try {
                        ml2.k(o)
                    } catch (e: Throwable) {
                        // Registration failures are ignored.
                    }
                } else {
                    ml2.k(o)
                    val repository = target as DeviceRepository
                    val email = primary as String
                    val mac = secondary as String
                    val skipPin = flag
                    try {
                        val api = repository.panelApi
                        var pin: String? = null
                        // The PIN is sent only when skipPin is false and config holds one, cut to
                        // at most 180 characters; otherwise null is sent.
                        if (!skipPin) {
                            val rawPin = repository.config.pincode
                            if (rawPin != null) {
                                pin = rawPin.take(180)
                            }
                        }
                        val deviceName = Build.MANUFACTURER + " " + Build.MODEL
                        // state and label are set before the call so that, if register suspends,
                        // the next q call takes the label 1 branch instead of registering again.
                        state = null
                        label = 1
                        if (api.register(email, mac, skipPin, pin, "1.0.0-beta.12", deviceName, this)
                            === COROUTINE_SUSPENDED
                        ) {
                            return COROUTINE_SUSPENDED
                        }
                    } catch (e: Throwable) {
                        // Registration failures are ignored.
                    }
                }
                return Unit
            }
            1 -> {
                val limit = label
                ml2.k(o)
                val words = state as ArrayList<String>
                val result: SearchResult
                // An empty word list skips the query and reports no rows and no further results.
                if (words.isEmpty()) {
                    result = SearchResult(emptyList(), false)
                } else {
                    val query = words.joinToString(" ")
                    val args = ArrayList<String>()
                    val sql = StringBuilder(
                        "SELECT id FROM names WHERE line = ? AND kind = ?"
                    )
                    args.add(primary as String)
                    args.add(secondary as String)
                    if (flag) sql.append(" AND adult = 0")
                    // Every word adds its own AND clause, so a row must contain all words. args
                    // grows in the same order as the ? marks, and the two must stay in step.
                    for (word in words) {
                        sql.append(" AND instr(fold, ?) > 0")
                        args.add(word)
                    }
                    // Names starting with the whole query rank first, then names with a
                    // word starting with it, then any other match.
                    sql.append(
                        " ORDER BY CASE WHEN instr(fold, ?) = 1 THEN 0 " +
                            "WHEN instr(' ' || fold, ?) > 0 THEN 1 " +
                            "WHEN instr(fold, ?) > 0 THEN 2 " +
                            "ELSE 3 END, ord LIMIT ?"
                    )
                    // The second argument gets a leading space to match ' ' || fold. Example:
                    // words news and sport bind news and sport, then news sport, ' news sport' and
                    // news sport again, then the limit plus one.
                    args.add(query)
                    args.add(" " + query)
                    args.add(query)
                    // One extra row tells whether more results exist.
                    val fetchCount = limit + 1
                    // LIMIT receives the count as a string, like every other argument of rawQuery.
                    args.add(fetchCount.toString())
                    val ids = ArrayList<String>(fetchCount)
                    val cursor = (target as SearchDatabase).readableDatabase
                        .rawQuery(sql.toString(), args.toTypedArray())
                    cursor.use {
                        while (it.moveToNext()) ids.add(it.getString(0))
                    }
                    // Example: with limit 20, 21 rows give the first 20 with the more flag true,
                    // while 20 rows or fewer are returned as they are with it false. The sublist
                    // is copied so the result does not view ids.
                    val limited = if (ids.size > limit) {
                        ids.subList(0, limit).toList()
                    } else {
                        ids
                    }
                    result = SearchResult(limited, ids.size > limit)
                }
                // This variant never suspends and ignores label as a resume point, so the result
                // comes from the first q call.
                return result
            }
            else -> {
                val counter = secondary as r62
                val viewModel = target as LiveViewModel
                val uiState = viewModel.uiState
                val currentLabel = label
                val delays: Iterator<*>
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    delays = state as Iterator<*>
                    ml2.k(o)
                } else {
                    ml2.k(o)
                    // Nothing runs unless flag is set and the current ui state has a channel.
                    if (!flag || uiState.value.channel == null) {
                        return Unit
                    }
                    // Each of the four values is handed to yc1.D once, the first before the loop
                    // and the rest between passes, so the loop body runs at most four times.
                    delays = listOf(150L, 250L, 300L, 400L).iterator()
                    if (!delays.hasNext()) {
                        return Unit
                    }
                    val delayMillis = (delays.next() as Number).toLong()
                    state = delays
                    label = 1
                    if (yc1.D(delayMillis, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // Each pass reads the vu1 value afresh and stops as soon as it is true. Otherwise
                // it calls showChannels only when the section is not already CHANNELS, then passes
                // counter.e() plus one to counter.i.
                while (true) {
                    val visible: b03 = primary as vu1
                    if (visible.value as Boolean) {
                        return Unit
                    }
                    if (uiState.value.section != LiveSection.CHANNELS) {
                        viewModel.showChannels()
                    }
                    counter.i(counter.e() + 1)
                    // After the fourth pass the iterator is drained, and the task ends without
                    // another pause.
                    if (!delays.hasNext()) {
                        return Unit
                    }
                    val delayMillis = (delays.next() as Number).toLong()
                    state = delays
                    label = 1
                    if (yc1.D(delayMillis, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
        }
    }
}
