/*
 * Stand-in for the campus app service (service.m.dlut.edu.cn/whistlenew/index.php), served by
 * CampusServer: password login with its captcha, the session (skey, verify, CAS tickets) and its
 * renewal, and push client registration. The other parts of the service answer first, each in its
 * own file, and find the caller's account through accountFor.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object WhistleService {
    /** Hours an skey lives, as the service tells the app. */
    const val SKEY_HOURS = 7

    // Session state the service hands out: skey, verify and CAS ticket, each to a student number.
    private val skeys = ConcurrentHashMap<String, String>()
    private val verifies = ConcurrentHashMap<String, String>()
    private val tickets = ConcurrentHashMap<String, String>()
    // pword: the credential the app keeps for the CAS ticket exchange, per student number.
    private val pwords = ConcurrentHashMap<String, String>()
    // A wrong password makes the next logins of that student number carry a captcha code.
    private val captchaNeeded: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val captchas = ConcurrentHashMap<String, String>()

    fun handle(req: Request) {
        // The parts of the service that other areas of the app call answer first, each in its own file.
        if (WhistleMessages.handle(req) || WhistleApps.handle(req) || WhistleVirtualCard.handle(req)) return
        when (req.params["m"] + "/" + req.params["a"]) {
            "user/login" -> login(req)
            "user/getCaptcha" -> captcha(req)
            "statistics/getSkeyInfo" -> skeyInfo(req)
            "user/checkCasService" -> checkCas(req)
            "user/setClientId" -> setClientId(req)
            else -> req.reply(404, "not served yet: ${req.url}")
        }
    }

    /** The account in campus-data.json with this student number, or null. */
    fun account(studentNumber: String?): JSONObject? {
        val accounts = CampusServer.data.getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.optString("student_number") == studentNumber }
    }

    /**
     * The logged-in account of a request: by the skey it carries (trideskey header or whistlekey
     * cookie), or, when it carries none, by its verify parameter. Null for a lost login.
     */
    fun accountFor(req: Request): JSONObject? {
        val skey = req.header("trideskey") ?: req.cookies["whistlekey"]
        val student = if (!skey.isNullOrBlank()) skeys[skey] else req.params["verify"]?.let { verifies[it] }
        return account(student)
    }

    /** A successful answer with the server's time, which the app's signer keeps. */
    fun ok(req: Request, data: Any) =
        req.json(JSONObject().put("ret", 0).put("errcode", 0).put("errmsg", "").put("time", now()).put("data", data))

    /** How the service answers an unknown or missing skey: HTTP 401 with errcode 10001. */
    fun lostLogin(req: Request) =
        req.json(JSONObject().put("ret", 1).put("errcode", 10001).put("errmsg", "登录已失效，请重新登录").put("time", now()), 401)

    /** The code the captcha image last issued for this student number shows, as a person would read it. */
    fun captchaCode(studentNumber: String): String? = captchas[studentNumber]

    private fun login(req: Request) {
        val student = req.params["student_number"].orEmpty()
        if (student in captchaNeeded) {
            // Each issued code is good for one attempt.
            val expected = captchas.remove(student)
            val code = req.params["code"].orEmpty()
            if (code.isBlank()) return fail(req, 20001, "请输入图片验证码", captcha = true)
            if (expected == null || !code.equals(expected, ignoreCase = true)) {
                return fail(req, 20002, "验证码错误，请重新输入", captcha = true)
            }
        }
        val account = account(student)
        if (account == null || account.optString("password") != req.params["password"]) {
            captchaNeeded += student
            return fail(req, 20003, "学号或密码错误")
        }
        captchaNeeded -= student
        val verify = token()
        verifies[verify] = student
        val pword = token()
        pwords[student] = pword
        ok(req, JSONObject()
            .put("skey", newSkey(student))
            .put("expires_skey", SKEY_HOURS.toString())
            .put("name", account.optString("name"))
            .put("student_number", student)
            .put("identity", account.optString("identity"))
            .put("uid", account.optString("uid"))
            .put("verify", verify)
            .put("pword", pword)
            .put("tgtinfo", newTickets(student)))
    }

    private fun fail(req: Request, errcode: Int, message: String, captcha: Boolean = false) {
        val body = JSONObject().put("ret", 1).put("errcode", errcode).put("errmsg", message).put("time", now())
        if (captcha) body.put("data", JSONObject().put("need_captcha", 1))
        req.json(body)
    }

    private fun captcha(req: Request) {
        val student = req.params["student_number"].orEmpty()
        val code = (1..4).map { "0123456789".random() }.joinToString("")
        captchas[student] = code
        ok(req, JSONObject().put("image", Base64.getEncoder().encodeToString(png(code))))
    }

    private fun skeyInfo(req: Request) {
        val student = accountFor(req)?.optString("student_number") ?: return lostLogin(req)
        ok(req, JSONObject().put("skey", newSkey(student)).put("expires_skey", SKEY_HOURS.toString()))
    }

    /** Swaps the CAS ticket the app holds for a new one, when its pword and ticket are the ones issued. */
    private fun checkCas(req: Request) {
        val student = req.params["student_number"].orEmpty()
        val held = runCatching { JSONArray(req.params["tgtinfo"]) }.getOrNull()
        val ticket = held?.optJSONObject(0)?.optString("value")
        if (pwords[student] == null || pwords[student] != req.params["pword"] || tickets[ticket] != student) {
            return ok(req, JSONObject().put("code", 401).put("tgtinfo", JSONArray()))
        }
        tickets.remove(ticket)
        val pword = token()
        pwords[student] = pword
        ok(req, JSONObject().put("code", 200).put("tgtinfo", newTickets(student)).put("pword", pword))
    }

    /** Registers the device's push client id for the account; WhistleMessages reads "client_ids". */
    private fun setClientId(req: Request) {
        val account = accountFor(req) ?: return lostLogin(req)
        val id = req.params["client_id"].orEmpty()
        if (id.isBlank()) return fail(req, 40001, "client_id 为空")
        val ids = account.optJSONArray("client_ids") ?: JSONArray().also { account.put("client_ids", it) }
        if ((0 until ids.length()).none { ids.optString(it) == id }) ids.put(id)
        ok(req, JSONObject())
    }

    private fun newSkey(student: String): String = token().also { skeys[it] = student }

    private fun newTickets(student: String): JSONArray {
        val ticket = "TGT-" + token()
        tickets[ticket] = student
        return JSONArray().put(JSONObject().put("name", "CASTGC").put("value", ticket)
            .put("domain", ".dlut.edu.cn").put("expires", "28800"))
    }

    private fun token(): String = UUID.randomUUID().toString().replace("-", "")

    private fun now(): Long = System.currentTimeMillis() / 1000L

    // Seven-segment digits drawn with rectangles, so no font is needed on a headless JVM.
    private val SEGMENTS = listOf("abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg")

    private fun png(code: String): ByteArray {
        val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(0xF2F2F2)
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color(0x1F3A93)
        code.forEachIndexed { i, ch ->
            val x = 10 + i * 28
            val y = 6
            for (s in SEGMENTS[ch - '0']) when (s) {
                'a' -> g.fillRect(x, y, 18, 3)
                'b' -> g.fillRect(x + 15, y, 3, 16)
                'c' -> g.fillRect(x + 15, y + 16, 3, 16)
                'd' -> g.fillRect(x, y + 29, 18, 3)
                'e' -> g.fillRect(x, y + 16, 3, 16)
                'f' -> g.fillRect(x, y, 3, 16)
                'g' -> g.fillRect(x, y + 15, 18, 3)
            }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
