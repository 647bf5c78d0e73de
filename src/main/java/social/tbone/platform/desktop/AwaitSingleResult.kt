/*
 * Suspends until the deferred completes, returning its value or rethrowing its exception.
 */
package social.tbone.platform.desktop

import kotlinx.coroutines.CompletableDeferred

import social.tbone.platform.desktop.DesktopRelayPublisher.SingleResult

internal suspend fun awaitSingleResult(deferred: CompletableDeferred<SingleResult>): SingleResult =
    deferred.await()
