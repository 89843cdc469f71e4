/*
 * Runs a step flow whose first step depends on from(): "prompt" starts at the migrated step and
 * any other value starts at the login step. A cancel closes the screen and reports itself handled.
 */
package com.velbelix.masterclass.page.account

import android.os.Bundle

/**
 * Signing in with a legacy account, and the prompt to move a legacy membership over ("prompt").
 * Finishing the step goes on to the app; cancelling closes.
 */
class WandoujiaLoginActivity : StepActivity() {

    override fun onStepCancel(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goToStep(if (from() == "prompt") LoginStep.MIGRATED else LoginStep.CHINA_LOGIN)
    }
}
