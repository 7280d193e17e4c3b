/*
 * Holds ten optional custom fields for kotlinx serialization; each defaults to null, so a key
 * missing from the input decodes as null instead of causing an error.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomFields(
    val Custom_Field_Eight: CustomField? = null,

    val Custom_Field_Five: CustomField? = null,

    val Custom_Field_Four: CustomField? = null,

    val Custom_Field_Nine: CustomField? = null,

    val Custom_Field_One: CustomField? = null,

    val Custom_Field_Seven: CustomField? = null,

    val Custom_Field_Six: CustomField? = null,

    val Custom_Field_Ten: CustomField?  = null,

    val Custom_Field_Three: CustomField? = null,

    val Custom_Field_Two: CustomField? = null,
)
