/*
 * Declares Renderable, a marker interface with no members.
 */
package com.velbelix.masterclass.model

interface Renderable
