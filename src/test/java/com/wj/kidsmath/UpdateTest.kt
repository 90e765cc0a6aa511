/*
 * The update check against the stub update server in stubs/, started on a free local port and
 * serving a release.json that each test writes; and the rules by which a manifest is read.
 */
package com.wj.kidsmath

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.wj.kidsmath.data.UpdateCheckResult
import com.wj.kidsmath.data.UpdateChecker
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test runs its own stub server process on a free port, serving a temp folder, and an empty
 * compose rule that ScreenDriver's launched activity attaches to.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val screen = ScreenDriver(rule)
    private val folder = Files.createTempDirectory("update-server").toFile()
    /**
     * The file path mirrors the URL path the app fetches; its folders are made when the test is
     * constructed.
     */
    private val manifest = File(folder, "apps/kids-math/release.json").apply { parentFile.mkdirs() }
    private val port = freePort()
    private lateinit var server: Process

    /**
     * Only versionCode varies; the tests expect 2 to be offered as newer and 1 to read as up to
     * date.
     */
    private fun serve(versionCode: Int) = manifest.writeText(
        """{"versionCode": $versionCode, "versionName": "1.1", "url": "https://updates.example/apps/kids-math/kids-math-1.1.apk", "notes": "新增 Boss 图鉴重温"}""",
    )

    @Before fun startServer() {
        clearSavedData(screen.app)
        server = ProcessBuilder("bash", "stubs/update-server.sh", "$port", folder.path).redirectErrorStream(true).start()
        // Polls until a socket connects, for up to 10 seconds, and only then points the app at the
        // server, so the launch check finds it running.
        val up = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < up) { "stub update server did not start" }
            Thread.sleep(50)
        }
        pointUpdatesAt("http://127.0.0.1:$port/apps/kids-math/release.json")
    }

    /**
     * The activity closes before the server is killed, and waitFor lets the process exit before
     * its folder is deleted.
     */
    @After fun stopServer() { screen.close(); server.destroy(); server.waitFor(); folder.deleteRecursively() }

    /**
     * Taps the check button and waits until the check has ended and left a notice, returning its
     * title.
     */
    private fun manualCheck(): String? {
        screen.tap("🔄 检查更新")
        screen.until { !screen.state.checkingUpdate && screen.state.notice != null }
        return screen.state.notice?.title
    }

    @Test
    fun newerVersionShowsDialogThatOpensAndDismisses() {
        serve(versionCode = 2)
        screen.launch()
        screen.shows("发现新版本 1.1")
        screen.shows("新增 Boss 图鉴重温", substring = true)
        screen.pass(1_100)
        screen.tap("🌐 去浏览器下载")
        // Robolectric records activities the app starts, so the browser intent can be read back
        // here.
        val opened = screen.onActivity { shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/apps/kids-math/kids-math-1.1.apk", opened.dataString)
        screen.tap("稍后再说")
        assertNull(screen.state.updateInfo)
        screen.node("稍后再说").assertDoesNotExist()
    }

    @Test
    fun manualCheckTellsUpToDateOrFailed() {
        serve(versionCode = 1)
        screen.launch()
        // An up-to-date result from the silent launch check leaves no notice.
        assertNull(screen.state.notice)
        assertEquals("已是最新版本", manualCheck())
        screen.shows("已是最新版本")
        screen.pass(1_100)
        screen.tap("知道啦")
        // A malformed manifest and, below, a stopped server both give the same failure title, and
        // neither sets update info.
        manifest.writeText("{ not json")
        assertEquals("暂时查不到更新", manualCheck())
        screen.pass(1_100)
        screen.tap("知道啦")
        server.destroy(); server.waitFor()
        assertEquals("暂时查不到更新", manualCheck())
        assertNull(screen.state.updateInfo)
    }

    @Test
    fun manifestRules() {
        // Parsing against an installed code of 5.
        fun parse(json: String) = UpdateChecker.parse(json, 5)
        assertEquals(UpdateCheckResult.UpToDate, parse("""{"versionCode": 5, "versionName": "2", "url": "https://updates.example/a.apk"}"""))
        // A download on a different host fails even with a newer code, as does a blank version
        // name.
        assertEquals(UpdateCheckResult.Failed, parse("""{"versionCode": 6, "versionName": "2", "url": "https://elsewhere.example/a.apk"}"""))
        assertEquals(UpdateCheckResult.Failed, parse("""{"versionCode": 6, "versionName": "  ", "url": "https://updates.example/a.apk"}"""))
        // Given an ftp url and an http latestUrl, the download becomes the latestUrl path on
        // https; missing notes read as null.
        val info = (parse("""{"versionCode": 6, "versionName": "2.0", "url": "ftp://updates.example/a", "latestUrl": "http://updates.example/b.apk"}""") as UpdateCheckResult.Available).info
        assertEquals("https://updates.example/b.apk", info.url)
        assertNull(info.notes)
        // A JSON array instead of an object fails.
        assertTrue(parse("[]") is UpdateCheckResult.Failed)
    }
}
