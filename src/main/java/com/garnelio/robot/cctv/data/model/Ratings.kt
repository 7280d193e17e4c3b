/*
 * Holds one set of rating values as a kotlinx.serialization model whose JSON keys are, by default,
 * the property names exactly as written. Every field is nullable with a null default, so a key
 * missing from the input leaves its property null instead of failing decoding.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Risk is typed as a raw JsonElement, so whatever JSON shape arrives under that key (object,
 * array, number, string or null) is kept as it is, with no fixed type.
 */
@Serializable
data class Ratings(
    val LoFPACP: Double? = null,
    val OM1: Int? = null,
    val OM2: Int? = null,
    val OM3: Int? = null,
    val OM4: Int? = null,
    val OM5: Int? = null,
    val OMGradeScore1: Int? = null,
    val OMGradeScore2: Int? = null,
    val OMGradeScore3: Int? = null,
    val OMGradeScore4: Int? = null,
    val OMGradeScore5: Int? = null,
    val OMPipeRating: Int? = null,
    val OMPipeRatingsIndex: Double? = null,
    val OMQuickRating: String? = null,
    val OverallPipeRating: Int? = null,
    val OverallPipeRatingsIndex: Int? = null,
    val OverallQuickRating: String? = null,
    val PACPQuickRating: String? = null,
    val RatingID: String? = null,
    val Risk: JsonElement? = null,
    val ST1: Int? = null,
    val ST2: Int? = null,
    val ST3: Int? = null,
    val ST4: Int? = null,
    val ST5: Int? = null,
    val STGradeScore1: Int? = null,
    val STGradeScore2: Int? = null,
    val STGradeScore3: Int? = null,
    val STGradeScore4: Int? = null,
    val STGradeScore5: Int? = null,
    val STPipeRating: Int? = null,
    val STPipeRatingsIndex: Double? = null,
    val STQuickRating: String? = null
)
