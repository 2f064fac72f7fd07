package com.evbetia.iptv.domain.repo

/** The outcome of saving or logging into a link: [LinkOk], a failure with its reason, or a redirect. */
sealed class LinkError

object LinkOk : LinkError()
object UnknownReason : LinkError()
object BadCredentialsReason : LinkError()
object MalformedReason : LinkError()
data class LineError(val code: String?) : LinkError()
data class LinkFailure(val reason: LinkError) : LinkError()
data class LinkRedirect(val target: String) : LinkError()
