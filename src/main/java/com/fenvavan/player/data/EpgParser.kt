/*
 * Reads an XMLTV-style guide in one streaming pass and picks, for each requested channel id, the
 * programme airing now and the next one to start. A programme's channel, times and title are
 * buffered until its closing tag and then weighed against two per-channel candidate maps. Feed ids
 * match wanted ids exactly or after accent and symbol folding, and results are keyed by the
 * caller's original ids.
 */
package com.fenvavan.player.data

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale

class EpgParser {
    fun parse(input: InputStream, wantedIds: Set<String>, now: Long = System.currentTimeMillis()): Map<String, EpgInfo> {
        // An empty request returns at once without reading the stream.
        if (wantedIds.isEmpty()) return emptyMap()
        val wanted = wantedIds.associateBy { it.normalizeId() }
        val nowMap = mutableMapOf<String, Program>()
        val nextMap = mutableMapOf<String, Program>()
        // A null encoding lets the parser detect it from the document.
        val parser = Xml.newPullParser().apply { setInput(input, null) }
        var xmlChannelId: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        xmlChannelId = parser.getAttributeValue(null, "channel")
                            ?.let { id -> if (id in wantedIds) id else wanted[id.normalizeId()] }
                        start = parser.getAttributeValue(null, "start").parseXmlTime()
                        stop = parser.getAttributeValue(null, "stop").parseXmlTime()
                        title = null
                    }
                    "title" -> if (xmlChannelId != null) title = parser.nextText().trim()
                }
                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    val channelId = xmlChannelId
                    val programStart = start
                    val programStop = stop
                    val programTitle = title
                    // Programmes that have already ended, or lack a time or title, are dropped.
                    if (channelId != null && programStart != null && programStop != null && !programTitle.isNullOrBlank() && programStop > now) {
                        val program = Program(programTitle, programStart, programStop)
                        when {
                            programStart <= now && now < programStop -> {
                                // Among overlapping current programmes, the one that started
                                // latest wins.
                                if (nowMap[channelId] == null || program.start > nowMap[channelId]!!.start) nowMap[channelId] = program
                            }
                            programStart > now -> {
                                // Among future programmes, the earliest start becomes "next".
                                if (nextMap[channelId] == null || program.start < nextMap[channelId]!!.start) nextMap[channelId] = program
                            }
                        }
                    }
                    // Resetting stops a following programme from inheriting stale values.
                    xmlChannelId = null; start = null; stop = null; title = null
                }
            }
            event = parser.next()
        }
        // Channels with neither a current nor a next title are filtered out.
        return wantedIds.associateWith { id ->
            val current = nowMap[id]
            val next = nextMap[id]
            EpgInfo(current?.title, current?.start, current?.end, next?.title, next?.start, next?.end)
        }.filterValues { it.nowTitle != null || it.nextTitle != null }
    }

    private data class Program(val title: String, val start: Long, val end: Long)

    /**
     * Offset-bearing patterns are tried first; timestamps without an offset are read in the
     * device's default time zone, and null is returned if none parse.
     */
    private fun String?.parseXmlTime(): Long? {
        val value = this?.trim().orEmpty()
        if (value.isBlank()) return null
        val patterns = listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmm Z", "yyyyMMddHHmmss", "yyyyMMddHHmm")
        for (pattern in patterns) {
            runCatching { SimpleDateFormat(pattern, Locale.US).apply { isLenient = true }.parse(value)?.time }
                .getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Strips accents, case, whitespace and other symbols, e.g. " Rádio &amp; TV " becomes
     * "radiotv".
     */
    private fun String.normalizeId(): String =
        Normalizer.normalize(trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace("&amp;", "&")
            .replace(Regex("\\s+"), "")
            .replace(Regex("[^a-z0-9._-]"), "")
}
