/*
 * Calls CardRepository, VirtualCardRepository and NetworkRepository directly, without an activity,
 * and switches accounts with WhistleAuth logins between calls. Each test checks which Result
 * subtype a repository returns for the logged-out, logged-in and failing cases. The payment test
 * shows poll returning null before payment and a paid result after it. The network test changes
 * NetworkPortal's online state for one account and restores it in a finally block, because that
 * state outlives the test.
 */
package com.sellevex.idutmaterial

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.CardRepository
import com.sellevex.idutmaterial.data.NetworkRepository
import com.sellevex.idutmaterial.data.VirtualCardRepository
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.NetworkPortal
import stubs.WhistleVirtualCard

/**
 * Issues 8 and 9 below their activities (which wait for LoginActivity and openWeb to compile): the
 * card balance, the virtual card's code and payment, and the network usage, against the stand-ins.
 */
@RunWith(stubs.CampusTestRunner::class)
class CardNetworkRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun logIn(student: String, password: String) =
        assertTrue(runBlocking { WhistleAuth.login(app, student, password, "") } is WhistleAuth.LoginResult.Success)

    @Test fun balanceIsTheLedgerOfTheLoggedInAccountElseNeedLoginOrError() {
        // Before any login, the load reports NeedLogin.
        assertTrue(CardRepository.load(app) is CardRepository.Result.NeedLogin)
        logIn("20230001", "dlut@2023")
        assertEquals("180.30", (CardRepository.load(app) as CardRepository.Result.Ok).info.balance)
        // A successful load also fills the cache that cached() reads.
        assertEquals("180.30", CardRepository.cached(app)?.balance)
        logIn("20230002", "lingshui88")
        // A later login as a different account replaces the session, and this account's load ends
        // in Error.
        assertTrue("no card, with verify", CardRepository.load(app) is CardRepository.Result.Error)
    }

    @Test fun virtualCodeIsPaidOnceByAReaderAndAsksForLoginWhenLoggedOut() = runBlocking<Unit> {
        assertTrue(VirtualCardRepository.generate(app) is VirtualCardRepository.Result.NeedLogin)
        logIn("20230003", "Xinghai#3")
        val card = (VirtualCardRepository.generate(app) as VirtualCardRepository.Result.Ok).card
        assertNull("not paid yet", VirtualCardRepository.poll(app, card))
        // The reader refuses a code that belongs to an account with no card.
        assertTrue(!WhistleVirtualCard.pay(card.url, 500, "西山食堂"))  // 20230003 has no card
        logIn("20230004", "ganjingzi4")
        val mine = (VirtualCardRepository.generate(app) as VirtualCardRepository.Result.Ok).card
        assertTrue(WhistleVirtualCard.pay(mine.url, 1250, "西山食堂"))
        assertTrue("a code pays once", !WhistleVirtualCard.pay(mine.url, 1250, "西山食堂"))
        // The same code is polled after the payment and returns a result carrying its title and
        // description.
        val paid = VirtualCardRepository.poll(app, mine)!!
        assertEquals("支付成功" to "西山食堂 消费 ¥12.50", paid.title to paid.description)
        // Reloading the balance after the 12.50 payment reads 37.50.
        assertEquals("37.50", (CardRepository.load(app) as CardRepository.Result.Ok).info.balance)
    }

    @Test fun networkUsageComesFromTheOnlineSessionElseAnError() {
        joinCampusWifi()
        val status = (NetworkRepository.load(app) as NetworkRepository.Result.Ok).status
        // The expected byte count comes from the portal's own figure for the account, not from a
        // number written into the test.
        assertEquals(NetworkPortal.usedBytes("20230001"), status.usedBytes)
        assertEquals("25.60", status.feeYuan)
        // Only the hours prefix of the formatted online time is checked.
        assertTrue(NetworkRepository.onlineText(status.onlineSeconds).startsWith("5小时"))
        NetworkPortal.setOnline("20230001", false)
        // The finally block turns the account back online even when the assertion fails.
        try {
            assertTrue(NetworkRepository.load(app) is NetworkRepository.Result.Error)
        } finally {
            NetworkPortal.setOnline("20230001", true)
        }
    }
}
