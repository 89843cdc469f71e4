package com.velbelix.masterclass.ui.list

/**
 * A plain row of a list: its title, on one line or wrapped, and whether a divider follows it.
 */
data class EventItem(val title: String, val titleSingleLine: Boolean, val showDivider: Boolean)
