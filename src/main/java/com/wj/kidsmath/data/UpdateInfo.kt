/*
 * A newer release as read from the manifest; notes is null when blank.
 */
package com.wj.kidsmath.data

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val notes: String?
)
