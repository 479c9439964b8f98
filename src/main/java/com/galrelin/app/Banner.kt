/*
 * Holds one banner's phone image, tablet image and a target index.
 */
package com.galrelin.app

data class Banner(
    val mobile_image: String,
    val tablet_image: String,
    val targetIndex: Int
)
