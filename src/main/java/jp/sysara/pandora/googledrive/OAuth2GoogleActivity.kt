/*
 * Signs a user in to Google with Drive scopes, or signs them out, and keeps the signed-in email in
 * private preferences. The companion's getAccessToken later reads that email to request a token.
 * onCreate picks a path from the login extra. Login shows a privacy-policy dialog, then the
 * sign-in screen, and onActivityResult saves the email. Logout revokes access on a worker thread,
 * deletes the email and ends the process.
 */
package jp.sysara.pandora.googledrive

import android.accounts.Account
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Process
import android.widget.Toast
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import jp.sysara.pandora.jota.plus.Const
import jp.sysara.pandora.jota.plus.googledrive.R

class OAuth2GoogleActivity : Activity() {

    /**
     * Set at the start of onCreate before anything reads it; the logout thread and
     * onActivityResult both write KEY_EMAIL here, in the same PREFS file getAccessToken reads.
     */
    private lateinit var mSP: SharedPreferences

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSP = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // A missing extra counts as login, so only an explicit false takes the logout path.
        val loggingIn = intent.getBooleanExtra(EXTRA_LOGIN, true)

        // A caller reporting a newer interface version than this connector supports gets an
        // activity that closes at once; a missing extra reads as 0.
        if (intent.getIntExtra(Const.EXTRA_IF_VERSION, 0) > Const.CONNECTOR_IF_VERSION) {
            finish()
            return
        }

        // The email requested here is what onActivityResult stores as the account name for later
        // token requests.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope(MY_SCOPE))
                .requestEmail()
                .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)

        if (loggingIn) {
            // The sign-in screen opens only after the user presses OK; Cancel finishes the
            // activity without signing in.
            showConnectorPolicyDialog(this) {
                val signInIntent = googleSignInClient.signInIntent
                startActivityForResult(signInIntent, REQCODE_OAUTH)
            }
        } else {
            // Log out: revoke access, forget the stored account and end the process. The revoke
            // is awaited, so it completes before the process ends; a failed one is logged.
            object : Thread() {
                override fun run() {
                    try {
                        Tasks.await(googleSignInClient.revokeAccess())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // commit() writes synchronously, so the email is gone from disk before the
                    // process is killed; apply() only schedules the write.
                    mSP.edit().remove(KEY_EMAIL).commit()

                    finish()

                    Process.killProcess(Process.myPid())
                }
            }.start()

        }
    }

    /**
     * The activity finishes after success, a null account or a failed task alike; a cancelled
     * sign-in screen returns no data and counts as a failed task.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQCODE_OAUTH) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (task.isSuccessful) {
                val account = task.result
                if (account != null) {
                    val userName = account.email
                    mSP.edit().putString(KEY_EMAIL, userName).apply()
                    Toast.makeText(this, "logged in as $userName", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "log in failed...", Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    private fun showConnectorPolicyDialog(context: Context, block: () -> Unit) {
        // Reads the whole policy asset as text for the dialog body; if the asset cannot be opened,
        // the IOException is not caught here and leaves onCreate.
        val privacyPolicy = context.assets.open("drive_privacy_policy").use {
            it.bufferedReader().use { reader -> reader.readText() }
        }
        AlertDialog.Builder(context)
                .setTitle(R.string.confirmation)
                .setMessage(privacyPolicy)
                .setPositiveButton(R.string.label_ok) { _, _ -> block.invoke() }
                .setNegativeButton(R.string.label_cancel) { _, _ -> finish() }
                .show()
    }

    companion object {

        private const val EXTRA_LOGIN = "login"

        const val KEY_EMAIL = "email"

        /**
         * SCOPE builds on this string by adding the oauth2: prefix.
         */
        const val MY_SCOPE = "https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file"

        /**
         * Scope string passed to [GoogleAuthUtil.getToken].
         */
        const val SCOPE = "oauth2:$MY_SCOPE"

        /**
         * onActivityResult acts only on results carrying this code.
         */
        const val REQCODE_OAUTH = 1
        const val PREFS = "prefs"

        @JvmStatic
        fun getAccessToken(context: Context): String? {
            val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val emailAddr = sp.getString(KEY_EMAIL, null) ?: return null

            val account = Account(emailAddr, "com.google")
            var token: String? = null
            try {
                token = GoogleAuthUtil.getToken(context, account, SCOPE)
            } catch (e: GoogleAuthException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return token
        }
    }
}
