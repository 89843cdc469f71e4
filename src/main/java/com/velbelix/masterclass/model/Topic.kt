/*
 * Holds community topics and their vote options as data classes in which every field has a
 * default, so each has a value when a source leaves it out. The counts and the voted flags are var
 * and the user lists are mutable, so a holder can update them in place without copying the topic.
 */
package com.velbelix.masterclass.model

/**
 * A community topic: a vote (type 2) over options, or a choice (type 3) between a positive and a
 * negative side.
 */
data class Topic(
    val id: Long = 0,
    val type: Int = 0,
    val typeText: String = "",
    val title: String = "",
    val content: String = "",
    val cover: String = "",
    val backgroundColor: String? = null,
    val textColor: String? = null,
    val deadline: Long = 0,
    val isExpired: Boolean = false,
    var isVoted: Boolean = false,
    var participantNumber: Int = 0,
    val participantUsers: MutableList<User> = mutableListOf(),
    val options: List<VoteOption> = emptyList(),
    val positive: String = "",
    val negative: String = "",
    var positiveNumber: Int = 0,
    var negativeNumber: Int = 0,
    var isPositive: Boolean = false,
    var isNegative: Boolean = false
)

/**
 * One option of a vote topic, with how many users took it and which ones.
 */
data class VoteOption(
    val id: Long = 0,
    val content: String = "",
    var participantNumber: Int = 0,
    val participantUsers: MutableList<User> = mutableListOf()
)
