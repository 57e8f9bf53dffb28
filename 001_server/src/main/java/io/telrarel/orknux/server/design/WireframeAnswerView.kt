/*
 * Pairs a model answer with whether the wireframe changed and its resulting view.
 */
package io.telrarel.orknux.server.design

data class WireframeAnswerView(val answer: String, val changed: Boolean, val wireframe: WireframeView)
