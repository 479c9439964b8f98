/*
 * A titled home section that names its courses by index into courseList.
 */
package com.galrelin.app

data class HomeCategory(
    val title: String,
    val courseIds: List<Int>
)
