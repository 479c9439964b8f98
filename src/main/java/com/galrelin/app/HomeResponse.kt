/*
 * The home payload: every course, the sections that index into them, and the banners.
 */
package com.galrelin.app

data class HomeResponse(
    val courseList: List<Course>,
    val homeCategories: List<HomeCategory>,
    val bannerList: List<Banner>
)
