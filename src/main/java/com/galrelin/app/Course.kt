/*
 * Holds a course's title, poster, category and episode list, and implements Serializable.
 */
package com.galrelin.app

import java.io.Serializable

data class Course(
    val title: String,
    val poster: String,
    val category: String,
    val episodes: List<Episode>
) : Serializable
