package com.velbelix.masterclass.page.account

/**
 * The steps of signing in, binding and unlocking. Screens match some of them by ordinal, so the
 * order is fixed.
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
