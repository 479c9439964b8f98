/*
 * Checks that CacheUtil starts with no cached poster, then downloads one from the mock server and
 * eventually reports it cached. The server answers from a queue with a real drawable's bytes
 * instead of the route map. waitUntil lets the download finish after the call returns, and the
 * recorded request confirms the path that was fetched.
 */
package com.galrelin.app

import CacheUtil
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheUtilTest : AppTest() {

    @Test
    fun posterIsDownloadedThenReadBackFromTheCache() {
        val context = RuntimeEnvironment.getApplication()
        assertNull(CacheUtil.getCachedPoster(context))
        val png = File("src/main/res/drawable/memberbenefitsposter.png").readBytes()
        server.dispatcher = QueueDispatcher()
        server.enqueue(MockResponse().setBody(Buffer().write(png)))

        CacheUtil.downloadAndCachePoster(context, server.url("/poster.png").toString())
        waitUntil { CacheUtil.getCachedPoster(context) != null }
        assertEquals("/poster.png", server.takeRequest().path)
    }
}
