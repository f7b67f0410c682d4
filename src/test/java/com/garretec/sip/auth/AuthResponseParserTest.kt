/*
 * Pins down where AuthResponseParser.parseSession looks in a response for the token, the user
 * profile, the SIP accounts and the call rate, and which source wins when several are present.
 * Each case parses a JSON literal, optionally with an already-held token passed in.
 */
package com.garretec.sip.auth

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthResponseParserTest {
    /**
     * The token argument is the previously saved token, which the parser falls back to.
     */
    private fun parse(json: String, token: String? = null) =
        AuthResponseParser.parseSession(JsonParser.parseString(json).asJsonObject, token)

    @Test
    fun tokenAndUserAreFoundUnderDataAndNesting() {
        // The token is found at data.access_token and the user at data.agent.user; mobile is read
        // into phone.
        val fromData = parse("""{"data":{"access_token":"t1","agent":{"user":{"id":7,"name":"Nur","mobile":"0199"}}}}""")
        assertEquals("t1", fromData.token)
        assertEquals(UserProfile(id = 7, name = "Nur", phone = "0199"), fromData.user)

        // A blank token counts as absent, so "saved" is kept. The user is read from user.agent,
        // and the role from role.name.
        val kept = parse("""{"token":" ","user":{"agent":{"name":"Ana","role":{"name":"supervisor"}}}}""", "saved")
        assertEquals("saved", kept.token)
        assertEquals("Ana", kept.user?.name)
        assertEquals("supervisor", kept.user?.role)
    }

    @Test
    fun assignedAccountWinsOverTheListAndDuplicatesKeepTheFirst() {
        // The empty sip_account object is skipped, and the user's assigned_sip_account becomes the
        // chosen account. The top-level list comes before data's list, and for username "1" the
        // first entry wins, so status stays "active" rather than "old".
        val session = parse(
            """{"sip_account":{},
                "sip_accounts":[{"sip_username":"1","sip_domain":"d","status":"active"}],
                "data":{"sip_accounts":[{"sip_username":"1","sip_domain":"d","status":"old"},{"username":"2","server":"s"}]},
                "user":{"assigned_sip_account":{"username":"9","server":"s9","transport":"TCP"}}}""",
        )
        assertEquals(listOf("1" to "active", "2" to null), session.sipAccounts.map { it.sipUsername to it.status })
        // A missing server takes the domain and a missing domain takes the server, so "d" and "s"
        // fill both fields.
        assertEquals(listOf("d", "s"), session.sipAccounts.map { it.sipServer })
        assertEquals(listOf("d", "s"), session.sipAccounts.map { it.sipDomain })
        with(session.sipAccount!!) {
            assertEquals(listOf("9", "s9", "s9", "TCP"), listOf(sipUsername, sipServer, sipDomain, sipTransport))
        }
        // Without an assigned account, the first listed account is chosen.
        assertEquals("1", parse("""{"sip_accounts":[{"sip_username":"1"},{"sip_username":"2"}]}""").sipAccount?.sipUsername)
    }

    @Test
    fun callRateTakesTheUserLevelFirst() {
        fun rate(json: String) = parse(json).user?.callRate
        // user.call_rate is read first and a numeric string is accepted; "n/a" falls through to
        // user.profile. Next comes the top-level rate, which beats data's (3 over 4), and last
        // data.profile (5).
        assertEquals(1.5, rate("""{"call_rate":3,"user":{"call_rate":"1.5","profile":{"call_rate":2}}}"""))
        assertEquals(2.0, rate("""{"call_rate":3,"user":{"call_rate":"n/a","profile":{"call_rate":2}}}"""))
        assertEquals(3.0, rate("""{"call_rate":3,"data":{"call_rate":4},"user":{}}"""))
        assertEquals(5.0, rate("""{"data":{"profile":{"call_rate":5}},"user":{}}"""))
    }
}
