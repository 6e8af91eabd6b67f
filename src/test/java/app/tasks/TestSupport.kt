/*
 * Test helpers: a main-looper Handler, a way to move the paused main looper forward by some
 * milliseconds while running the tasks that fall due, and the logged message texts for a tag.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

fun mainHandler() = Handler(Looper.getMainLooper())

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun messages(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
