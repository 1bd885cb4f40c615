/*
 * Each screen is reached only through the intent its predecessor started, so the walk ends at the
 * first activity that starts nothing inside the package. Started intents are drained after every
 * screen, which keeps each screen's starts apart from the next. The second phase depends on the
 * first: the queue files printed there are what ErrorUploadWorker later sends, and the wait ends
 * only when no enqueued work is running or due.
 */
package org.renvatec.webapp

import android.app.Activity
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command's launcher (./start), not a test: it runs the app under Robolectric from its
 * manifest's launcher activity, follows each activity it opens until it settles and prints each
 * screen and the reports queued, then brings the network up so that WorkManager runs the queued work,
 * and prints the notifications posted and the reports the stub server received (the folder in the
 * system property stub.received).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The loop stops when the current activity started nothing inside this package.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start, resume and visible, and settle() then waits for the
            // coroutines launched in those callbacks.
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            (activity as ComponentActivity).settle()
            println("== ${activity.javaClass.simpleName}")
            printViews(activity.window.decorView)
            // Robolectric hands out the started intents last first.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
            started.filter { it.component?.packageName != app.packageName }.forEach { println("== opened outside the app: $it") }
            // When several in-app activities were started, the one started last is followed.
            intent = started.lastOrNull { it.component?.packageName == app.packageName }
        }
        println("== reports queued")
        // listFiles() is null when the queue folder does not exist, and then nothing is printed.
        File(app.filesDir, "error_queue").listFiles()?.sortedBy { it.lastModified() }?.forEach { printReport(it) }

        // WorkManager runs the queued work: UpdateWorker, and ErrorUploadWorker, which empties the queue.
        goOnline(app)
        val work = WorkManager.getInstance(app)
        val pending = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
        // Waits while some work is running or due now; work scheduled for later, such as the next
        // period of periodic work, does not hold the wait.
        settle { work.getWorkInfos(pending).get().any { it.state == WorkInfo.State.RUNNING || it.nextScheduleTimeMillis <= System.currentTimeMillis() } }
        println("== notifications")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            // Title and text are read from the notification extras under their framework keys.
            println("  ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}")
        }
        println("== reports received")
        // Without the stub.received property this section prints no reports; files are listed by
        // name.
        System.getProperty("stub.received")?.let { File(it).listFiles() }?.sorted()?.forEach { printReport(it) }
    }

    private fun printViews(v: View) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println("  ${v.text}")
        if (v is WebView) println("  WebView: ${v.url}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printViews(v.getChildAt(i))
    }

    private fun printReport(f: File) {
        // A file that is not JSON still gets a line, with null title and message.
        val r = runCatching { JSONObject(f.readText()) }.getOrNull()
        println("  ${f.name}: ${r?.optString("title")}: ${r?.optString("message")?.lines()?.firstOrNull()}")
    }
}
