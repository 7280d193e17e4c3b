/*
 * Lists the possible outcomes of a Bluetooth pairing attempt as singleton objects, so callers can
 * match them exhaustively with when.
 */
package com.garnelio.robot.cctv.utils

sealed interface BondResult {

    /** 配对成功 */
    data object Bonded : BondResult

    /** 配对失败：认证错误 */
    data object AuthenticationFailed : BondResult

    /** 配对失败：请求被拒绝 */
    data object RequestRejected : BondResult

    /** 配对已取消 */
    data object Cancelled : BondResult

    /** 配对确认超时 */
    data object ConfirmationTimeout : BondResult

    /** 权限不足 */
    data object PermissionDenied : BondResult
}
