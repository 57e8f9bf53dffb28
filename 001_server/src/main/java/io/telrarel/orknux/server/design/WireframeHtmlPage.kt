package io.telrarel.orknux.server.design

/** A wireframe rendered as a page, with the name that downloaded it saves under. */
data class WireframeHtmlPage(val name: String, val html: String)
