/*
 * Starts one app screen from system properties and reports what it shows. It first stores terms
 * acceptance, sign-in and onboarding, then builds the intent from activity, url or the launcher
 * and adds extras and the signature. It runs the activity until it settles, types and clicks,
 * answers pickers and may then open another screen. It prints visible texts of the screen and its
 * dialogs and the activities it started, then draws all of them into a PNG.
 */
package com.velbelix.masterclass

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.page.account.StepActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start command, not a test (the surefire patterns skip it): starts the app as Android does,
 * against the stand-in server, prints the visible texts of the screen it shows and writes a PNG.
 *
 *   mvn -q test -Dtest=StartApp [-Dactivity=page.topic.TopicActivity] [-Dextras=id:long=7001,from=onboard]
 *       [-Durl=https://web.example/notification/] [-Daccepted=true] [-Dlogin=member] [-Donboarded=true]
 *       [-Dwait=3000] [-Dshot=target/start.png]
 *       [-Dclick=login,login] [-Dthen=page.account.AccountEditProfileActivity] [-Dtype=text_annotation=text] [-Dpick=file]
 *
 * Without activity or url it sends the LAUNCHER intent. Extras are name=value (a String) or
 * name:type=value with type long, int, boolean or strings (values split on '|'). Extras that name
 * the sending WeChat package (_mmessage_appPackage) are signed as WeChat signs its answers. Click
 * taps the views with those ids in turn; then starts another screen of the same run afterwards.
 * Type sets the text of the view with that id first; pick answers a picker a tap opened with that
 * file, as the image and video pickers answer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : StandInTest() {

    companion object {
        /** Adds the checksum WeChat puts on its answers, computed by the SDK's own helper. */
        fun signWechatAnswer(intent: Intent) {
            // Intents without the package extra are left unsigned.
            val pkg = intent.getStringExtra("_mmessage_appPackage") ?: return
            // The static method a(String, int, String) is found reflectively and given the
            // content, the SDK version (0 when absent) and the package; it returns the checksum
            // bytes.
            val sum = Class.forName("com.tencent.mm.opensdk.channel.a.a")
                .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java)
                .invoke(null, intent.getStringExtra("_mmessage_content"), intent.getIntExtra("_mmessage_sdkVersion", 0), pkg)
            intent.putExtra("_mmessage_checksum", sum as ByteArray)
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("accepted") == "true") {
            // commit writes at once, so the preference is stored before any activity reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("accept-terms", 1L).commit()
        }
        System.getProperty("login")?.let { signIn(it) }
        if (System.getProperty("onboarded") == "true") {
            AccountManager.instance.onboardVersion = StepActivity.ONBOARD_VERSION
            // Set both in memory and in preferences, so the screen finds the current onboarding
            // version whichever one it reads.
            AccountManager.instance.preferences().edit().putInt("onboard_version", StepActivity.ONBOARD_VERSION).commit()
        }
        val activityName = System.getProperty("activity")
        val url = System.getProperty("url")
        // activity wins over url, and url over the launcher intent.
        val intent = when {
            // The prefix is stripped and added again, so "page.topic.TopicActivity" and the fully
            // qualified name open the same class.
            activityName != null -> Intent().setClassName(app, "com.velbelix.masterclass." + activityName.removePrefix("com.velbelix.masterclass."))
            // setPackage keeps the view intent inside this app.
            url != null -> Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.packageName)
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }
        // Specs are split on commas, so an extra value cannot contain one; blank specs are
        // skipped.
        System.getProperty("extras")?.split(',')?.filter { it.isNotBlank() }?.forEach { putExtra(intent, it) }
        signWechatAnswer(intent)
        // An explicit component names the class directly; otherwise the package manager resolves
        // it, and a url no activity handles fails the run.
        val target = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        var activity = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup().get()
        // Each step waits for the screen to settle so posted work and network answers land before
        // the next one.
        settle()
        // The split stops at the first '=', so the typed text may contain '='; a spec without '='
        // or an unknown id fails the run.
        System.getProperty("type")?.split('=', limit = 2)?.let { (id, text) ->
            activity.findViewById<TextView>(activity.resources.getIdentifier(id, "id", app.packageName)).text = text
        }
        // Clicks run in the given order, each followed by a settle, so a later id may belong to a
        // view the earlier click showed.
        System.getProperty("click")?.split(',')?.forEach {
            activity.findViewById<View>(activity.resources.getIdentifier(it, "id", app.packageName)).performClick()
            settle()
            // Without pick, the click is not followed by a picker answer.
            val pick = System.getProperty("pick")?.let { File(it).absoluteFile } ?: return@forEach
            // Only the next activity started for a result is answered, and reading it takes it off
            // the queue.
            shadowOf(activity).nextStartedActivityForResult?.let { picker ->
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    Intent().setData(Uri.fromFile(pick)).putStringArrayListExtra("EXTRA_VIDEO_PATH", arrayListOf(pick.path)))
                settle()
            }
        }
        System.getProperty("then")?.let {
            // Activities started so far are printed and drained first, so the list printed later
            // holds only those the new screen starts.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("== started $it") }
            println("== then $it")
            val next = Intent().setClassName(app, "com.velbelix.masterclass." + it.removePrefix("com.velbelix.masterclass."))
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            settle()
        }

        // Marks a screen that finished itself, for example one that redirected at once.
        println("== ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
        printTexts(activity.window.decorView)
        // Only dialogs still showing are printed, each under its own header.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("== started $it") }

        val root = activity.window.decorView
        // Width and height are at least 1, since Bitmap.createBitmap rejects a zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            val dialog = it.window!!.decorView
            // save and restore keep each dialog's shift from adding to the next one's.
            canvas.save()
            // Dialogs are centred on the screen: a 900 by 600 dialog over 1080 by 1920 moves by 90
            // and 660.
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val shot = File(System.getProperty("shot") ?: "target/start.png")
        shot.absoluteFile.parentFile.mkdirs()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${shot.absolutePath}")
    }

    private fun settle() {
        // Each settle waits the "wait" property, default 3000 ms, in 100 ms rounds: 250 gives 3
        // rounds, 300 ms.
        val wait = System.getProperty("wait")?.toLong() ?: 3000L
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0L
        while (waited < wait) {
            // Advancing the looper clock runs delayed messages, and the real sleep gives
            // background threads such as network calls time to answer.
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            waited += 100
        }
        // A last idle runs whatever the final round posted.
        looper.idle()
    }

    private fun putExtra(intent: Intent, spec: String) {
        // A spec without '=' fails the destructuring.
        val (key, value) = spec.split('=', limit = 2)
        val name = key.substringBefore(':')
        // The type is what follows ':', or "string" when there is none: "id:long=7001" gives
        // 7001L, "tags:strings=a|b" an array of a and b, "from=onboard" a String; an unknown type
        // is treated as a String.
        when (key.substringAfter(':', "string")) {
            "long" -> intent.putExtra(name, value.toLong())
            "int" -> intent.putExtra(name, value.toInt())
            "boolean" -> intent.putExtra(name, value.toBoolean())
            "strings" -> intent.putExtra(name, value.split('|').toTypedArray())
            else -> intent.putExtra(name, value)
        }
    }

    private fun printTexts(view: View) {
        // A view that is not visible hides its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            // Views without an id print with an empty id; buttons are TextViews, so their labels
            // print too.
            val id = if (view.id != View.NO_ID) "#" + view.resources.getResourceEntryName(view.id) else ""
            println("${view.javaClass.simpleName} $id: ${view.text}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
