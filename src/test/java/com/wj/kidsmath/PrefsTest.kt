/*
 * What the app saves: a round trip through Prefs and GameViewModel, and the rules of the edits
 * that read and write in one step.
 */
package com.wj.kidsmath

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.wj.kidsmath.data.AreaStats
import com.wj.kidsmath.data.BossRecord
import com.wj.kidsmath.data.DayState
import com.wj.kidsmath.data.Prefs
import com.wj.kidsmath.engine.Loadout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(app)

    /**
     * Runs before every test: aiming the update check at a port where nothing listens lets
     * GameViewModel end its startup check without a network, and clearing the DataStore makes each
     * test a fresh install.
     */
    @Before fun freshInstall() { pointUpdatesAt(); clearSavedData(app) }

    @Test
    fun savedDataRoundTripsThroughPrefsAndViewModel() {
        val loadout = Loadout(weaponLevel = 3, materials = 7, progress = 2, stardust = 4)
        runBlocking {
            prefs.setBest("mult", 9, 10)
            prefs.commitSession("2026-12-24", 40, 500, 5)
            prefs.saveLoadout(loadout)
            // On an empty record the first win sets both first and best rounds, read back below as
            // BossRecord(6, 6).
            prefs.recordBossWin(1, 6)
            prefs.commitBoss(2, 1)
            prefs.setSound(false)
            prefs.setHaptics(false)
            prefs.setReduceMotion(true)
            prefs.setInputMode(InputMode.KEYBOARD.name)
        }
        // A second Prefs instance, so the reads show what reached the DataStore rather than
        // anything held by the first object.
        val again = Prefs(app)
        runBlocking {
            assertEquals(9 to 10, again.getBest("mult"))
            assertEquals(500, again.getXpTotal())
            assertEquals(loadout, again.loadLoadout())
            assertEquals(mapOf(1 to BossRecord(6, 6)), again.loadBossRecords(again.getBossCleared()))
            assertEquals(InputMode.KEYBOARD.name, again.inputMode.first())
        }
        // The view model loads saved data asynchronously; the loop pumps the main looper until a
        // version name is set and the update check has ended, giving up after 8 seconds.
        val vm = GameViewModel(app)
        val until = System.currentTimeMillis() + 8_000
        while (vm.state.value.appVersionName.isEmpty() || vm.state.value.checkingUpdate) {
            check(System.currentTimeMillis() < until) { "saved data did not load" }
            ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
        with(vm.state.value) {
            assertEquals(500, totalXp)
            assertEquals(loadout, this.loadout)
            assertEquals(2, boss!!.index)
            assertEquals(1, bossCleared)
            assertEquals(BossRecord(6, 6), bossRecords[1])
            assertFalse(soundOn); assertFalse(hapticsOn); assertTrue(reduceMotion)
            assertEquals(InputMode.KEYBOARD, inputMode)
        }
    }

    @Test
    fun updateRewardIsStampedThenClaimedOncePerVersion() = runBlocking {
        val after = Loadout(1, 5, 0, 2)
        // The first claim for a version only stamps it, returning false and paying nothing; the
        // next identical call pays the XP and replaces the loadout.
        assertFalse(prefs.claimUpdateReward(3, true, 100, 2, after))
        assertEquals(0, prefs.getXpTotal())
        assertTrue(prefs.claimUpdateReward(3, true, 100, 2, after))
        assertEquals(100, prefs.getXpTotal())
        assertEquals(after, prefs.loadLoadout())
        // Once paid, a claim with the same first two arguments returns false and ignores its new
        // amounts.
        assertFalse(prefs.claimUpdateReward(3, true, 999, 9, Loadout()))
        assertEquals(100, prefs.getXpTotal())
    }

    @Test
    fun ladderMigrationMovesOldIndicesAndRecords() = runBlocking {
        // Writes the keys in the layout that migrateLadder expects; it must shift the index, the
        // cleared count and each boss record up by one.
        savedData(app).edit {
            it[Prefs.Keys.BOSS_INDEX] = 12
            it[Prefs.Keys.BOSS_CLEARED] = 11
            it[Prefs.Keys.bossFirstRounds(11)] = 8
            it[Prefs.Keys.bossBestRounds(11)] = 5
            it[Prefs.Keys.bossFirstRounds(12)] = 9
        }
        prefs.migrateLadder()
        assertEquals(13, prefs.getBossIndex())
        assertEquals(12, prefs.getBossCleared())
        val records = prefs.loadBossRecords(13)
        assertEquals(BossRecord(8, 5), records[12])
        // Boss 12 had only first rounds saved, so after the move its best reads the same as its
        // first; a second call shifts nothing.
        assertEquals(BossRecord(9, 9), records[13])
        assertEquals(null, records[11])
        prefs.migrateLadder()
        assertEquals(13, prefs.getBossIndex())
    }

    @Test
    fun recordsDaysAndAreasKeepTheirRules() = runBlocking {
        prefs.recordBossWin(3, 7)
        prefs.recordBossWin(3, 5)
        // First rounds stay at the first win's 7 and best keeps the lowest, 5, so the slower 9
        // changes neither.
        assertEquals(BossRecord(7, 5), prefs.recordBossWin(3, 9))

        prefs.commitSession("2026-12-23", 30, 30, 1)
        prefs.commitSession("2026-12-24", 20, 50, 1)
        // With countSession false the 10 still joins that day's total, 20 + 10 = 30, but the
        // session count stays 1.
        prefs.commitSession("2026-12-24", 10, 60, 2, countSession = false)
        assertEquals(DayState(30, 1), prefs.loadDay("2026-12-24"))
        assertEquals(DayState(0, 0), prefs.loadDay("2026-12-25"))
        // The bonus can be claimed once per day key; a different day starts unclaimed.
        assertTrue(prefs.claimWrongRetryBonus("2026-12-24"))
        assertFalse(prefs.claimWrongRetryBonus("2026-12-24"))
        assertTrue(prefs.claimWrongRetryBonus("2026-12-25"))

        prefs.recordAreaBattle(1, 6, false, 5)
        // Battles in one area add up: 6 + 4 = 10, one win counted, and the 5 from the first battle
        // remains.
        assertEquals(AreaStats(1, 10, 1, 5), prefs.recordAreaBattle(1, 4, true, 0))
        assertEquals(AreaStats(2, 0, 0, 0), prefs.loadAreaStats(2))
        assertEquals(AreaStats(2, 3, 1, 0), prefs.recordAreaBattle(2, 3, true, 0))
        // Recording a battle in area 2 left area 1 reading as zeros, so only the latest area's
        // stats are kept.
        assertEquals(AreaStats(1, 0, 0, 0), prefs.loadAreaStats(1))
    }

    @Test
    fun unsetInputModeReadsAsTheKeypad() = runBlocking {
        // An unset mode reads as null from the getter while the flow falls back to the keypad, and
        // sound defaults to on.
        assertEquals(null, prefs.getInputMode())
        assertEquals(InputMode.KEYPAD.name, prefs.inputMode.first())
        assertTrue(prefs.soundOn.first())
    }
}
