/*
 * Holds one project record decoded with kotlinx.serialization, combining account, creator and
 * per-standard spec objects with optional dates and counts.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer matches keys to these snake_case names. Non-defaulted fields such as
 * sid, name and the three spec objects must be present or decoding fails, while omitted defaulted
 * fields become null.
 */
@Serializable
data class ProjectResult(
    val account: Account,
    val created: String,
    val created_by: CreatedBy,
    val date_due: String? = null,
    val date_finished: String? = null,
    val date_started: String? = null,
    val estimated_completion_date: String? = null,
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
    val percent_completed: Int? = null,
    val permission: String,
    val sid: String,
    val status: String
)
