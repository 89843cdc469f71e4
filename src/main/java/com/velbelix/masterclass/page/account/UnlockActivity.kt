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

  // Steps are matched by their position in LoginStep.
  override fun onStepUpdated(oldStep: LoginStep, newStep: LoginStep) {
    // Ordinal 8 switches the menu to mode 1 and hides back; all other steps use mode 0 with back
    // shown.
    when (currentStep.ordinal) {
      8 -> {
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
    // Only ordinal 5 closes on cancel; returning false elsewhere leaves the cancel unhandled here.
    return when (currentStep.ordinal) {
      5 -> {
        finish()
        true
      }
      else -> {
        false
      }
    }
  }

  override fun onStepFinished() {
    when (currentStep.ordinal) {
      // Finishing ordinal 5 continues to ADD_INVITER instead of closing.
      5 -> {
        goToStep(LoginStep.ADD_INVITER)
      }
      8 -> finish()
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
