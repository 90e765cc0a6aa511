/*
 * The three outcomes of an update check; only Available carries details.
 */
package com.wj.kidsmath.data

sealed class UpdateCheckResult {
    data object UpToDate : UpdateCheckResult()
    data class Available(val info: UpdateInfo) : UpdateCheckResult()
    data object Failed : UpdateCheckResult()
}
