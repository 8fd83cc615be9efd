/*
 * Tests the two renewal paths in SessionRefresher against the CampusServer stub. ensureSkey renews
 * the stored skey once half its life has passed. ensure trades the stored CAS ticket for a new one
 * and turns to the academic system when the trade is refused. Tests sign in through WhistleAuth or
 * save a session by hand, age it by rewriting its saved-at time, and compare AuthManager's stored
 * values and the number of recorded requests before and after each call.
 */
package com.sellevex.idutmaterial

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.SessionRefresher
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.CampusServer
import stubs.CampusTestRunner

@RunWith(CampusTestRunner::class)
class SessionRefresherTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun login() = runBlocking {
        assertTrue(WhistleAuth.login(context, "20230004", "ganjingzi4", "") is WhistleAuth.LoginResult.Success)
    }

    // As if the skey had been saved 4 hours ago: past half its 7-hour life.
    private fun ageSkey() {
        // Writes directly to the preference file AuthManager reads, and commit writes it
        // synchronously. For example, now minus 4 × 3,600,000 ms is four hours back, past the 3.5
        // hours that half of seven hours gives.
        context.getSharedPreferences("idut_auth", Context.MODE_PRIVATE).edit()
            .putLong("skey_saved_at", System.currentTimeMillis() - 4 * 3_600_000L).commit()
    }

    @Test
    fun ensureSkeyRenewsTheSkeyOnceHalfItsLifeHasPassed() = runBlocking {
        login()
        val first = AuthManager.skey(context)
        // Not due yet: no request is made.
        val before = CampusServer.requests.size
        SessionRefresher.ensureSkey(context)
        assertEquals(before, CampusServer.requests.size)
        assertEquals(first, AuthManager.skey(context))

        ageSkey()
        SessionRefresher.ensureSkey(context)
        val second = AuthManager.skey(context)
        assertNotEquals(first, second)
        // The recorded status is the failure message, so its text is shown if the check fails.
        assertTrue(AuthManager.skeyRefreshStatus(context), AuthManager.skeyRefreshStatus(context).startsWith("成功"))
        // The renewed skey is one the server knows: the next renewal works with it.
        ageSkey()
        SessionRefresher.ensureSkey(context)
        assertNotEquals(second, AuthManager.skey(context))
    }

    @Test
    fun ensureSkeyWithAnSkeyTheServerDoesNotKnowKeepsItAndReportsTheFailure() = runBlocking {
        // Saved by hand without login, so the stub has never issued this skey.
        AuthManager.saveWhistleSession(context, "unknown-skey", "赵磊", "20230004", null)
        ageSkey()
        SessionRefresher.ensureSkey(context)
        assertEquals("unknown-skey", AuthManager.skey(context))
        // The stored skey is kept, and the status records the HTTP code, ret and errcode the stub
        // answered with.
        assertEquals("失败 http=401 ret=1 errcode=10001", AuthManager.skeyRefreshStatus(context))
    }

    @Test
    fun ensureExchangesTheStoredCasTicketForANewOne() = runBlocking {
        login()
        val tgt = AuthManager.tgtJson(context)
        val pword = AuthManager.pword(context)
        // Right after login, a forced ensure is expected to exchange the ticket, replacing both
        // the stored ticket JSON and pword and leaving a CAS cookie set.
        assertTrue(SessionRefresher.ensure(context, force = true))
        assertNotEquals(tgt, AuthManager.tgtJson(context))
        assertNotEquals(pword, AuthManager.pword(context))
        assertTrue(AuthManager.hasCasCookie())
        // The old ticket is spent: only the new one exchanges again.
        assertTrue(SessionRefresher.ensure(context, force = true))
    }

    @Test
    fun ensureFallsBackToTheAcademicSystemWhenTheExchangeIsRefused() = runBlocking {
        // The stub never issued this ticket, so the exchange is refused.
        val tgt = """[{"name":"CASTGC","value":"TGT-forged","domain":".dlut.edu.cn","expires":"28800"}]"""
        AuthManager.saveWhistleSession(context, "some-skey", "赵磊", "20230004", tgt, pword = "forged")
        val before = CampusServer.requests.size
        assertFalse(SessionRefresher.ensure(context, force = true))
        val sent = CampusServer.requests.drop(before)
        // Both hosts must appear among the new requests: the refused exchange and the fallback to
        // the academic system.
        assertTrue(sent.toString(), sent.any { "service.m.dlut.edu.cn" in it } && sent.any { "jxgl.dlut.edu.cn" in it })
        // The refused ticket stays stored unchanged.
        assertEquals(tgt, AuthManager.tgtJson(context))
    }

    @Test
    fun ensureWithoutAStoredSkeySendsNothing() = runBlocking {
        // With no skey saved, ensure returns false without sending any request.
        val before = CampusServer.requests.size
        assertFalse(SessionRefresher.ensure(context, force = true))
        assertEquals(before, CampusServer.requests.size)
    }
}
