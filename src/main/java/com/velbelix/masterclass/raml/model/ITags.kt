/*
 * Lists HTML tag names as plain string constants on the interface's companion object.
 */
package com.velbelix.masterclass.raml.model

interface ITags {
	/**
	 * Members are read as ITags.h1 and the like, with no implementing class needed.
	 */
	companion object {
		val strong = "strong"
		val em = "em"
		val a = "a"
		val h1 = "h1"
		val h2 = "h2"
		val h3 = "h3"
		val h4 = "h4"
		val h5 = "h5"
		val h6 = "h6"
		val img = "img"
		val sup = "sup"
		val sub = "sub"
		val small = "small"
		val big = "big"
		val code = "code"
		val pre = "pre"
		val u = "u"
		val b = "b"
		val i = "i"
		val blockquote = "blockquote"
		val li = "li"
	}
}
