/*
 * Shared map by which the chrome client hands listeners to the proxy activity.
 */
package com.dralanix.uniwebview

/** The listeners waiting for a UniWebViewProxyActivity, keyed by their handlerKey. */
object ProxyActivityChecker {
    val listeners = mutableMapOf<String, ProxyActivityListener>()
}
