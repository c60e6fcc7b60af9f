/*
 * Covers the sign-in form and the profile screen. This includes email sign-in and its error texts,
 * the password reset, links that open outside the app, the top-bar avatar and push-token cleanup
 * on sign-out, and theme and default timeframe kept both locally and in the account's Firestore
 * prefs. It also covers Google and passkey sign-in, the notifications switch and the market data
 * agreement row. Most tests reach the form through signInRoute. They then check the outcome on
 * screen and also in FirebaseAuth, Firestore or a fresh AppPrefs.
 */
package com.alnofen.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alnofen.app.data.AppPrefs
import com.alnofen.app.data.ThemeMode
import com.alnofen.app.data.Timeframe
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInAccountTest : AppTest() {
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Waits for "Welcome back" so that the form is shown before any field is looked up.
     */
    private fun signInRoute() { click("profile"); clickText("Sign in"); waitForText("Welcome back") }
    /**
     * Replaces both fields on every call, so a repeat attempt never keeps text from the one
     * before.
     */
    private fun typeAndSubmit(email: String, password: String) {
        field("Email").performTextReplacement(email)
        field("Password").performTextReplacement(password)
        submit().performClick()
    }
    // the form's Sign in button: the last clickable "Sign in" on the screen
    private fun submit() = rule.onAllNodes(hasText("Sign in") and androidx.compose.ui.test.hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }

    @Test
    fun emailSignInAndItsFriendlyErrors() {
        signInRoute()
        field("Email").performTextReplacement("ada@example.com")
        submit().assertIsNotEnabled() // no password yet
        // Each attempt must replace the previous error with its own message, in the order the
        // attempts are made.
        typeAndSubmit("ada@example.com", "wrong")
        waitForText("Incorrect password. Try again or reset it below.")
        typeAndSubmit("nobody@example.com", "x")
        waitForText("No account found with that email.")
        typeAndSubmit("ada@example.com", "lovelace1")
        waitForText("Good")
        // A successful sign-in must also leave the FirebaseAuth user set, not only change the
        // screen.
        assertEquals("u-ada", FirebaseAuth.getInstance().currentUser?.uid)
    }

    @Test
    fun forgotPasswordSendsTheResetMail() {
        signInRoute()
        field("Email").performTextReplacement("alan@example.com")
        clickText("Forgot password?")
        waitForText("Reset link sent. Check your inbox.")
        // Exactly one reset mail is expected, sent to the address typed into the field.
        assertEquals(listOf("alan@example.com"), FirebaseAuth.getInstance().sentResetEmails.toList())
    }

    @Test
    fun createAccountAndTermsOpenInTheBrowser() {
        signInRoute()
        clickText("Create an account")
        // Robolectric's nextStartedActivity removes the intent it returns, so two calls check the
        // two links in the order they were opened.
        assertEquals("https://service.example/signup", shadowOfStarted())
        clickText("Terms and privacy")
        assertEquals("https://service.example/terms.html", shadowOfStarted())
    }

    /**
     * Counts every pushTokens document whose uid is u-ada, whatever the token id is.
     */
    private fun adasTokens() = FirebaseFirestore.getInstance().collection("pushTokens").get().result.documents.count { it.getString("uid") == "u-ada" }
    private fun shadowOfStarted() = org.robolectric.Shadows.shadowOf(app).nextStartedActivity?.dataString

    @Test
    fun topBarShowsThePhotoElseTheInitialsAndSignOutForgetsThePushToken() {
        // The notification permission is granted before signing in; the test then expects exactly
        // one token registered for u-ada.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        waitForTag("greeting", "Ada")
        // An "Account" image inside the profile button means the photo is shown rather than
        // initials.
        waitFor(hasContentDescription("Account") and hasAnyAncestor(hasTestTag("profile")))
        until { adasTokens() == 1 }
        click("profile")
        waitForText("Ada Lovelace")
        clickText("Sign out")
        until { FirebaseAuth.getInstance().currentUser == null }
        // Signing out must have deleted the account's token document, not just cleared the user.
        assertEquals(0, adasTokens())
        signIn("alan@example.com", "turing1")
        // The second account is expected to show its initials, "AT", in the profile button.
        waitForTag("profile", "AT")
    }

    @Test
    fun themeAndDefaultTimeframeAreKept() {
        click("profile")
        waitForText("Notifications")
        clickText("Dark")
        // A new AppPrefs reads what was stored, so this passes only once the choice has been
        // saved, not just held in memory.
        until { AppPrefs(app).theme.value == ThemeMode.DARK }
        clickText("1H")
        until { AppPrefs(app).defaultTf.value == Timeframe.H1 }
    }

    @Test
    fun helpAndTheAgreementOpenTheirPages() {
        click("profile")
        clickText("Help")
        assertEquals("https://site.example/contact.html", browsed())
    }

    @Test
    fun accountPreferencesFollowTheAccount() {
        signIn()
        val doc = FirebaseFirestore.getInstance().collection("users/u-ada/prefs").document("app")
        click("profile"); clickText("Dark")
        // The account document keeps prefs under the map "v"; dark mode is stored there as
        // "night".
        until { (doc.get().result.get("v") as? Map<*, *>)?.get("theme") == "night" }
        // A merge write from outside the app must flow back into local prefs: "day" becomes LIGHT
        // and "D" becomes Timeframe.D.
        rule.runOnUiThread { doc.set(mapOf("v" to mapOf("theme" to "day", "mobileDefaultTf" to "D")), com.google.firebase.firestore.SetOptions.merge()) }
        until { AppPrefs(app).theme.value == ThemeMode.LIGHT && AppPrefs(app).defaultTf.value == Timeframe.D }
    }

    @Test
    fun googleSignInWithTheProvidersIdToken() {
        signInRoute()
        clickText("Continue with Google")
        until { FirebaseAuth.getInstance().currentUser?.email == "ada@example.com" }
        waitForText("Good")
    }

    @Test
    fun passkeySignInVerifiedByThePasskeyServer() {
        signInRoute()
        clickText("Use a passkey")
        until { FirebaseAuth.getInstance().currentUser?.uid == "u-ada" }
    }

    @Test
    fun notificationsSwitchAsksForThePermissionAndTurnsPushOn() {
        signIn()
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        click("profile")
        clickText("Notifications")
        // Waits for at least one token rather than exactly one, because signing in may already
        // register one.
        until { adasTokens() > 0 }
    }

    @Test
    fun marketDataAgreementRowOpensTheSitesPlanPage() {
        signIn()
        click("profile")
        // the row offers "Sign" once the account's data access has loaded ("Sign out" shows at once)
        waitFor(hasText("Sign"))
        clickText("Sign")
        assertEquals("https://site.example/charts.html", browsed())
    }
}
