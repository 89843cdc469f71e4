package com.velbelix.masterclass.page.account

import android.content.Context
import android.os.Bundle
import com.velbelix.masterclass.account.AccountManager
import org.jetbrains.anko.intentFor

class UnlockActivity : StepActivity() {
  companion object {
    fun launchUnlock(context: Context) {
      context.startActivity(context.intentFor<UnlockActivity>())
    }
  }

  override fun onStepUpdated(oldStep: LoginStep, newStep: LoginStep) {
    // ADD_INVITER switches the menu to mode 1 and hides back; all other steps use mode 0 with back
    // shown.
    when (currentStep) {
      LoginStep.ADD_INVITER -> {
        menuMode = 1
        invalidateOptionsMenu()
        setBackVisible(false)
      }
      else -> {
        menuMode = 0
        invalidateOptionsMenu()
        setBackVisible(true)
      }
    }
  }

  override fun onStepCancel(): Boolean {
    // Only UNLOCK closes on cancel; returning false elsewhere leaves the cancel unhandled here.
    return when (currentStep) {
      LoginStep.UNLOCK -> {
        finish()
        true
      }
      else -> {
        false
      }
    }
  }

  override fun onStepFinished() {
    when (currentStep) {
      // Finishing UNLOCK continues to ADD_INVITER instead of closing.
      LoginStep.UNLOCK -> {
        goToStep(LoginStep.ADD_INVITER)
      }
      LoginStep.ADD_INVITER -> finish()
      else -> super.onStepFinished()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // An account that is not locked has nothing to unlock, so the activity closes before any step
    // is shown.
    if (!AccountManager.instance.isLocked) {
      finish()
      return
    }
    goToStep(LoginStep.UNLOCK)
  }
}
