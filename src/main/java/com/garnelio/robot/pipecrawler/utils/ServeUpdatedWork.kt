/*
 * Suspends until the deferred work completes and returns its float result.
 */
package com.garnelio.robot.pipecrawler.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private suspend fun CoroutineScope.serveUpdatedWork(work: Deferred<Float>): Float =
    work.await()
