package com.zenvatro.focusbuddy

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.zenvatro.focusbuddy.data.AppDatabase
import com.zenvatro.focusbuddy.data.SessionState
import com.zenvatro.focusbuddy.service.NotificationCollectorService
import com.zenvatro.focusbuddy.service.StudyForegroundService
import com.zenvatro.focusbuddy.ui.StudyViewModel
import com.zenvatro.focusbuddy.util.Permissions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.get(app)
    private lateinit var activity: MainActivity
    private val vm get() = ViewModelProvider(activity)[StudyViewModel::class.java]

    @Before
    fun launch() {
        SessionState.stop()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { "공부 시작" in texts() }
    }

    /** Runs what is due, so that no Compose dispatch is left behind for the next test. */
    @After
    fun drain() = idle(100)

    /** Also the start: writes what the first screen shows to target/home.png. */
    @Test
    fun homeShowsLengthChipsAndStartButton() {
        val shown = texts()
        for (t in listOf("FocusBuddy", "30분", "15분", "60분", "90분", "공부 시작")) assertTrue(t, t in shown)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun chipSetsLengthWithinBounds() {
        click("60분")
        assertEquals(2, texts().count { it == "60분" })
        assertEquals(true, node("60분", clickable = true).config.getOrNull(SemanticsProperties.Selected))
        assertEquals(false, node("30분", clickable = true).config.getOrNull(SemanticsProperties.Selected))
        vm.setMinutes(300)
        assertEquals(240, vm.state.value.plannedMinutes)
        vm.setMinutes(2)
        assertEquals(5, vm.state.value.plannedMinutes)
    }

    @Test
    fun permissionCardOpensListenerSettingsUntilEnabled() {
        assertFalse(Permissions.isNotificationListenerEnabled(app))
        click("권한 설정 열기")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val listener = ComponentName(app, NotificationCollectorService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        launch()
        assertFalse("알림 수집 권한이 필요해" in texts())
    }

    @Test
    fun startStoresSessionStartsServiceAndCounts() {
        val id = start()
        val session = session(id)
        assertEquals(30, session.plannedMinutes)
        assertNull(session.endedAt)
        assertEquals(id, SessionState.current())
        val service = shadowOf(app).nextStartedService
        assertEquals(StudyForegroundService::class.java.name, service.component!!.className)
        assertEquals(id, service.getLongExtra(StudyForegroundService.EXTRA_SESSION_ID, -1))
        assertTrue("30:00" in texts())
        idle(1000)
        assertTrue("29:59" in texts())
    }

    @Test
    fun countdownToZeroFinishesCompleted() {
        vm.setMinutes(5)
        val id = start()
        idle(5 * 60 * 1000L)
        await { "홈으로" in texts() }
        assertTrue(session(id).completed)
        assertNull(SessionState.current())
    }

    @Test
    fun stopEarlyFinishesNotCompleted() {
        val id = start()
        click("중단하기")
        await { "홈으로" in texts() }
        val session = session(id)
        assertFalse(session.completed)
        assertTrue(session.endedAt != null)
        assertNull(SessionState.current())
        assertEquals(StudyForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun emptySummaryThenHomeKeepsLength() {
        click("90분")
        start()
        click("중단하기")
        await { "홈으로" in texts() }
        val shown = texts()
        for (t in listOf("📱 폰을 한 번도 안 들었네", "공부하는 동안 알림 0개가 와있었어", "깔끔했어. 알림 하나도 없었네!")) assertTrue(t, t in shown)
        click("홈으로")
        await { "공부 시작" in texts() }
        assertEquals(2, texts().count { it == "90분" })
    }

    @Test
    fun notificationsDuringSessionReachSummary() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat"; nonLocalizedLabel = "Chat" }
        })
        val listener = Robolectric.setupService(NotificationCollectorService::class.java)
        listener.onNotificationPosted(posted("com.example.chat", "before"))
        val id = start()
        listener.onNotificationPosted(posted("com.example.game", "level up"))
        listener.onNotificationPosted(posted("com.example.chat", "hi"))
        listener.onNotificationPosted(posted("com.example.chat", "again"))
        listener.onNotificationPosted(posted(app.packageName, "집중 중"))
        val logs = await { runBlocking { db.notificationLogDao().forSession(id) }.takeIf { it.size == 3 } }
        assertEquals(listOf(null, "Chat", "Chat"), logs.map { it.appLabel })
        assertEquals(listOf("level up", "hi", "again"), logs.map { it.title })
        assertEquals("text", logs[0].text)
        click("중단하기")
        await { "홈으로" in texts() }
        val shown = texts()
        assertTrue("공부하는 동안 알림 3개가 와있었어" in shown)
        assertTrue(shown.indexOf("• Chat (2)") in 0 until shown.indexOf("• game (1)"))
    }

    @Test
    fun screenOnDuringSessionIsCountedAsPickUp() {
        val id = start()
        val controller = Robolectric.buildService(StudyForegroundService::class.java, shadowOf(app).nextStartedService)
        val service = controller.create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        for (n in 1..2) {
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            await { runBlocking { db.disturbanceDao().countForSession(id) } == n }
            idle(1000)
        }
        click("중단하기")
        await { "📱 폰을 2번 들었어" in texts() }
        val events = runBlocking { db.disturbanceDao().forSession(id) }
        assertTrue(events[0].occurredAt < events[1].occurredAt)
        controller.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(1000)
        assertEquals(2, runBlocking { db.disturbanceDao().countForSession(id) })
    }

    private fun posted(pkg: String, title: String) = StatusBarNotification(
        pkg, pkg, 1, null, 0, 0,
        Notification.Builder(app, "c").setContentTitle(title).setContentText("text").build(),
        Process.myUserHandle(), null, System.currentTimeMillis()
    ).also { idle(1000) }

    private fun start(): Long {
        click("공부 시작")
        return await { vm.state.value.activeSessionId?.takeIf { "중단하기" in texts() } }
    }

    private fun session(id: Long) = runBlocking { db.studySessionDao().recent().first() }.first { it.id == id }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : Any> await(value: () -> T?): T {
        repeat(500) {
            idle(10)
            value()?.let { if (it != false) return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out: ${vm.state.value} ${texts()}")
    }

    private fun nodes(): List<SemanticsNode> {
        fun find(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    private fun node(text: String, clickable: Boolean) =
        nodes().first { text in it.texts() && (SemanticsActions.OnClick in it.config) == clickable }

    private fun click(text: String) {
        node(text, clickable = true).config[SemanticsActions.OnClick].action!!.invoke()
        idle(50)
    }
}
