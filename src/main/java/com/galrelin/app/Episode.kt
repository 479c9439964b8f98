/*
 * An episode's display name and video address, Serializable so episode lists can travel in intent
 * extras.
 */
package com.galrelin.app

import java.io.Serializable

data class Episode(
    val name: String,
    val url: String
) : Serializable
