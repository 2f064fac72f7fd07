/*
 * Immutable data holders for the providers screen, so changes go through copy and equality
 * compares every field. UiState carries the same four flags as ProviderState. LinkDetails is what
 * loadLinkDetails returns for a saved link.
 */
package com.evbetia.iptv.feature.providers

import com.evbetia.iptv.data.repo.Link

data class UiState(val initialSyncDone: Boolean, val showAdminMode: Boolean, val initializing: Boolean, val refreshingPanel: Boolean)

data class ProviderState(
    val providers: List<Link>, val connection: Link?, val loadState: List<Any>, val initialSyncDone: Boolean,
    val showAdminMode: Boolean, val initializing: Boolean, val refreshingPanel: Boolean, val versionStatus: Map<String, String>,
)

data class FormLine(val username: String, val password: String, val active: Boolean)

/** The panel login: its first plan, its token and the lines it holds. */
data class FormState(val planId: String = "", val panelToken: String = "", val lines: List<FormLine> = emptyList())

/**
 * In the tests, server holds the host without the port (for example "localhost"), and a demo link
 * reports type "xtream".
 */
data class LinkDetails(
    val name: String, val server: String, val username: String = "", val type: String = "", val password: String = "",
    val epgUrl: String = "", val userAgent: String = "",
)
