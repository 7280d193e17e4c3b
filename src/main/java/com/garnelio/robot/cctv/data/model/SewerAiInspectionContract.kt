/*
 * One immutable set of allowed code strings per inspection field, for membership checks.
 */
package com.garnelio.robot.cctv.data.model

object SewerAiInspectionContract {
    /**
     * Codes are strings, so numeric weather values must become text first.
     */
    val weather = setOf("1", "2", "3", "4", "5")
    val preCleaning = setOf("H", "L", "N", "X", "Z", "R")
    val flowControl = setOf("B", "D", "L", "N", "P")
    val purpose = setOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "R", "X")
    val direction = setOf("D", "U")
    val pipeUse = setOf("CB", "DP", "FM", "LG", "LP", "PR", "SS", "SW", "XX", "ZZ")
    val shape = setOf("A", "B", "C", "E", "H", "O", "R", "S", "T", "U", "Z")
    val material = setOf(
        "ABS", "AC", "BR", "CAS", "CLC", "CMP", "CP", "CSB", "CSU", "CT", "DIP", "FRP", "OB",
        "PCCP", "PCP", "PE", "PP", "PSC", "PVC", "RCP", "RPM", "SB", "SP", "VCP", "WD", "XXX", "ZZZ"
    )
    /**
     * "SP" also appears in material, so a code's validity depends on which set is consulted.
     */
    val liningMethod = setOf("CIP", "FF", "FP", "GP", "GRC", "N", "SC", "SE", "SL", "SN", "SP", "SW", "XX", "ZZ")
}
