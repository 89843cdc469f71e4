package com.velbelix.masterclass.page.account

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.page.base.LauncherActivity

/**
 * A screen that walks through LoginSteps one at a time. Each step shows its title with an action
 * that finishes the step and a way out that cancels it; the subclass decides what comes next.
 */
open class StepActivity : AppCompatActivity() {

    lateinit var currentStep: LoginStep

    /** 0: no menu; 1: a skip item; 2: a later item. Both items cancel the step. */
    var menuMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.action_main).setOnClickListener { onStepFinished() }
        findViewById<Button>(R.id.action_secondary).setOnClickListener { onBackPressed() }
    }

    fun navigate(step: LoginStep) = goToStep(step)

    /**
     * Starts step unless [onStepStarted] handles it elsewhere; the step is current before
     * [onStepUpdated] runs.
     */
    fun goToStep(step: LoginStep) {
        if (onStepStarted(step)) return
        val oldStep = if (::currentStep.isInitialized) currentStep else step
        currentStep = step
        findViewById<TextView>(R.id.title).text = resources.getStringArray(R.array.login_steps)[step.ordinal]
        onStepUpdated(oldStep, step)
    }

    /** True when the step is handled elsewhere and is not shown here. */
    open fun onStepStarted(newStep: LoginStep): Boolean = false

    open fun onStepFinished() = goToMain()

    /** True when the cancel was handled. */
    open fun onStepCancel(): Boolean = false

    open fun onStepUpdated(oldStep: LoginStep, newStep: LoginStep) = Unit

    /**
     * Done: the user counts as onboarded and the app's main screen opens in place of this one.
     */
    fun goToMain() {
        val accountManager = AccountManager.instance
        if (!accountManager.isOnboarded()) {
            accountManager.onboardVersion = ONBOARD_VERSION
            accountManager.preferences().edit().putInt("onboard_version", ONBOARD_VERSION).apply()
        }
        LauncherActivity.start(this, true)
        finish()
    }

    fun from(): String = intent.getStringExtra("from") ?: ""

    fun onboardLists(): List<String> = intent.getStringArrayExtra("lists")?.toList() ?: emptyList()

    fun onboardUsers(): List<String> = intent.getStringArrayExtra("users")?.toList() ?: emptyList()

    fun setToolbarVisible(visible: Boolean) {
        findViewById<View>(R.id.toolbar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setBackVisible(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        when (menuMode) {
            1 -> menu.add(Menu.NONE, R.id.action_skip, Menu.NONE, R.string.action_skip)
            2 -> menu.add(Menu.NONE, R.id.action_skip, Menu.NONE, R.string.action_later)
        }
        menu.findItem(R.id.action_skip)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_skip) {
            onStepCancel()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (!::currentStep.isInitialized || !onStepCancel()) {
            super.onBackPressed()
        }
    }

    companion object {
        const val ONBOARD_VERSION = 2
    }
}
