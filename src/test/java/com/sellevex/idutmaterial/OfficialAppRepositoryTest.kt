/*
 * One test walks OfficialAppRepository.load through its states in order. Without login it gives
 * Failure with needLogin. After login it gives a fresh Ok. With the service down it returns the
 * same entries from cache. With force set it gives a Failure that asks for no login. Finally it
 * resolves one app's address through SchoolAppRepository. WhistleApps.down is static and is reset
 * after the test.
 */
package com.sellevex.idutmaterial

import android.content.Context
import com.sellevex.idutmaterial.data.OfficialAppRepository
import com.sellevex.idutmaterial.data.OfficialAppResult
import com.sellevex.idutmaterial.data.SchoolAppRepository
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubs.WhistleApps

/** The official app list behind AllServicesActivity: login needed, the account's list, the cache when the server fails. */
@RunWith(stubs.CampusTestRunner::class)
class OfficialAppRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun serverUp() {
        WhistleApps.down = false
    }

    @Test
    fun loadsTheAccountsListAndFallsBackToTheCache() = runBlocking {
        val out = OfficialAppRepository.load(context)
        // Checked before any login, so the failure must ask for one.
        assertTrue(out is OfficialAppResult.Failure && out.needLogin)

        assertTrue(WhistleAuth.login(context, "20230002", "lingshui88", "") is WhistleAuth.LoginResult.Success)
        // Opening apps this student may see, most popular first; closed and teachers' apps are left out.
        val fresh = OfficialAppRepository.load(context) as OfficialAppResult.Ok
        assertEquals(listOf("成绩查询", "体质测评", "智慧学工", "校园地图"), fresh.entries.map { it.name })
        assertEquals(false, fresh.fromCache)

        WhistleApps.down = true
        val cached = OfficialAppRepository.load(context) as OfficialAppResult.Ok
        assertEquals(fresh.entries, cached.entries)
        assertEquals(true, cached.fromCache)
        // force skips the cache, so the service failure shows up, with needLogin false.
        val forced = OfficialAppRepository.load(context, force = true)
        assertEquals(OfficialAppResult.Failure("服务列表暂时拉取不到，请检查网络后重试。", false), forced)

        WhistleApps.down = false
        // resolve takes candidate names plus a key and may return null, hence the safe call on
        // url.
        val xuegong = SchoolAppRepository.resolve(context, listOf("智慧学工", "学工"), "smart_xuegong")
        assertEquals("https://xg.dlut.edu.cn/mobile/", xuegong?.url)
    }
}
