/*
 * Lists every step a StepActivity screen can be on. StepActivity picks each step's action and
 * input hint by matching these constants.
 */
package com.velbelix.masterclass.page.account

/**
 * The steps of signing in, binding and unlocking. Their titles and descriptions are read from
 * string arrays by ordinal, so the order is fixed.
 */
enum class LoginStep {
    LOGIN_GOOGLE,
    LOGIN_WECHAT,
    BIND_WECHAT,
    LOGIN_PHONE,
    FILL_PROFILE,
    UNLOCK,
    APPLY_UNLOCK,
    VERIFY_UNLOCK,
    ADD_INVITER,
    APPLY_UNLOCKED,
    MIGRATED,
    MEMBERSHIP,
    OPEN_PROFILE,
    CHINA_LOGIN
}
