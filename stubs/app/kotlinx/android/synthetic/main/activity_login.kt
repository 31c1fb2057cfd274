/*
 * Stand-in for the view accessors that kotlin-android-extensions would generate from activity_login,
 * whose compiler plugin can't run in this build: one plain lookup by id for each view LoginActivity
 * uses.
 */
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.pellalia.rtone.fr.pvmeter.R

val Activity.email: EditText get() = findViewById(R.id.email)
val Activity.password: EditText get() = findViewById(R.id.password)
val Activity.sign_in_button: Button get() = findViewById(R.id.sign_in_button)
val Activity.login_progress: ProgressBar get() = findViewById(R.id.login_progress)
val Activity.login_form_container: View get() = findViewById(R.id.login_form_container)
