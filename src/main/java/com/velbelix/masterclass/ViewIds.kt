/*
 * Mirrors R.id entries as const vals so code can refer to view ids through one object, for example
 * in when branches or annotations that need compile-time constants. const val only compiles when
 * each R.id field is itself a compile-time constant. That holds in an app module's generated R
 * class but not in a library module's.
 */
package com.velbelix.masterclass

/**
 * The ids of the views that cards look up, as constants (the same values as R.id).
 */
object ViewIds {
    /**
     * Each value equals its R.id namesake. Adding an entry here needs a matching id in some
     * resource, or R.id lacks it and this object fails to compile.
     */
    const val action_follow = R.id.action_follow
    const val action_main = R.id.action_main
    const val action_menu = R.id.action_menu
    const val action_secondary = R.id.action_secondary
    const val action_subscribe = R.id.action_subscribe
    const val annotation_container = R.id.annotation_container
    const val annotation_date = R.id.annotation_date
    const val annotation_image = R.id.annotation_image
    const val annotation_text = R.id.annotation_text
    const val annotation_video = R.id.annotation_video
    const val avatar = R.id.avatar
    const val container = R.id.container
    const val cover = R.id.cover
    const val description = R.id.description
    const val from = R.id.from
    const val icon = R.id.icon
    const val indicator_list = R.id.indicator_list
    const val intro = R.id.intro
    const val like_btn = R.id.like_btn
    const val like_count = R.id.like_count
    const val login = R.id.login
    const val logo = R.id.logo
    const val membership_icon = R.id.membership_icon
    const val menu = R.id.menu
    const val meta = R.id.meta
    const val pay_action = R.id.pay_action
    const val play_btn = R.id.play_btn
    const val preview = R.id.preview
    const val price = R.id.price
    const val prompt_text = R.id.prompt_text
    const val replies = R.id.replies
    const val reply_btn = R.id.reply_btn
    const val reply_count = R.id.reply_count
    const val selection = R.id.selection
    const val status = R.id.status
    const val stub_annotation = R.id.stub_annotation
    const val text = R.id.text
    const val tip = R.id.tip
    const val title = R.id.title
    const val type = R.id.type
    const val unread_badge = R.id.unread_badge
    const val user_avatar = R.id.user_avatar
    const val user_desc = R.id.user_desc
    const val user_mark_info = R.id.user_mark_info
    const val user_name = R.id.user_name
}
