/*
 * Holds one project record decoded by kotlinx.serialization, with nested account, creator and
 * per-spec objects decoded by their own serializers.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class ProjectResult(
    val account: Account,
    val created: String,
    val created_by: CreatedBy,
    val date_due: String? = null,
    val date_finished: String? = null,
    val date_started: String? = null,
    val estimated_completion_date: String,
    val goal_state: String,
    val inspection_type: Int,
    val lacp_expected_inspection_count: String? = null,
    val lacp_expected_linear_feet: String? = null,
    val lacp_project_spec: LacpProjectSpec,
    val macp_expected_inspection_count: String? = null,
    val macp_project_spec: MacpProjectSpec,
    val name: String,
    val pacp_expected_inspection_count: String? = null,
    val pacp_expected_linear_feet: String? = null,
    val pacp_project_spec: PacpProjectSpec,
    val percent_completed: String? = null,
    val permission: String,
    val sid: String,
    val status: String
)
