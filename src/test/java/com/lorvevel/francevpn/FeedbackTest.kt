/*
 * Tests the feedback dialog opened from MainActivity's navigation drawer. send() opens it, fills
 * its first two EditTexts in view-tree order (email, then message) and clicks the positive button.
 * The first test checks that a blank message is not sent and that a real one reaches the api
 * trimmed, with the email, the state and the log. The second points api_url at a local HTTP server
 * whose body is not the API's JSON, and expects the error text with the progress dialog closed.
 */
package com.lorvevel.francevpn

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProgressDialog
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FeedbackTest : WithApiStandIn() {
    /**
     * This is a depth-first walk that returns EditTexts in child order. send() relies on the email
     * field coming before the message field.
     */
    private fun edits(v: View): List<EditText> =
        if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { edits(v.getChildAt(it)) } else emptyList()

    /** Opens the feedback dialog from the drawer, fills it in and clicks Send. */
    private fun send(activity: MainActivity, email: String, message: String) {
        val nav = activity.findViewById<NavigationView>(R.id.nvView)
        activity.onNavigationItemSelected(nav.menu.findItem(R.id.nav_feedback))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The destructuring takes the first two EditTexts found. A dialog with fewer than two
        // would throw here.
        val (emailText, messageText) = edits(dialog.window!!.decorView)
        emailText.setText(email)
        messageText.setText(message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun feedbackIsSentWithInfosAndEmptyFeedbackIsNot() {
        RegistrationManager.registerApiIfNeeded(app)
        val activity = startMain()
        Log.i("FeedbackTest", "marker-4711")
        // A message of only spaces must not be submitted. The count of 1 checked below depends on
        // that.
        send(activity, "a@b.example", "  ")
        send(activity, "a@b.example", " It works ")
        waitUntil { hasText(activity.window.decorView, "Thanks for your Feedback!") }
        // Exactly one submission arrives, and " It works " has been trimmed.
        assertEquals(1, api.feedback.size)
        val sent = api.feedback[0]
        assertEquals("It works", sent.message)
        assertEquals("a@b.example", sent.email)
        assertEquals("Disconnected", sent.infos.getString("state"))
        // The log sent with the feedback must include the line logged just after launch.
        assertTrue(sent.infos.getString("log").contains("marker-4711"))
    }

    @Test
    fun unreadableAnswerClosesTheProgressAndTellsTheUser() {
        RegistrationManager.registerApiIfNeeded(app)
        val activity = startMain()
        // A server that answers 200 with a page that is not the API's JSON.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The length 6 matches the six bytes of "<html>".
        page.createContext("/") { it.sendResponseHeaders(200, 6); it.responseBody.use { out -> out.write("<html>".toByteArray()) } }
        page.start()
        prefs.edit().putString("api_url", "http://127.0.0.1:" + page.address.port).commit()
        try {
            send(activity, "", "Hello")
            waitUntil { hasText(activity.window.decorView, "Sorry, there was an error submitting your Feedback!") }
            assertFalse(ShadowProgressDialog.getLatestDialog().isShowing)
        } finally {
            // The finally block stops the server even when an assertion fails.
            page.stop(0)
        }
    }
}
