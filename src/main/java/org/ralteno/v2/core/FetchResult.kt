/*
 * Carries a fetch's count of new messages together with the Notification list it produced.
 */
package org.ralteno.v2.core

data class FetchResult(val newMessages: Int, val notifications: List<Notification>)
