/*
 * Holds one snapshot of readings from a crawler, its PTZ unit and its crane, plus identifiers,
 * firmware strings and power states, in mutable public fields that Java code reads and writes
 * directly. An object is built by the primary constructor, where every field has a default, or by
 * a shorter secondary constructor. That constructor copies ptzRollAngle into
 * ptzRollAngleToCrawler, passes 0 for controlIpStuffix and leaves later fields at their defaults.
 * The updateData overloads then refresh the object in place. The clutch-state overload runs the
 * other one first and then writes crawlerClutchState, the only field declared outside the primary
 * constructor.
 */
package com.alratia.cctvsdk

/**
 * Only primary-constructor properties take part in the generated equals, hashCode, toString, copy
 * and componentN functions. Numeric readings default to 0 and strings to empty, while the three
 * power states and craneHeightMax default to -1.
 */
data class DeviceData (
    @JvmField var crawlerPitchAngle: Float = 0f,
    @JvmField var crawlerRollAngle: Float = 0f,
    @JvmField var crawlerYawAngle: Float = 0f,
    @JvmField var crawlerAirPressure1: Int = 0,
    @JvmField var crawlerAirPressure2: Int = 0,
    @JvmField var crawlerTemperature: Int = 0,
    @JvmField var crawlerHumidity: Int = 0,
    @JvmField var crawlerWheelLaps: Long = 0,

    @JvmField var ptzPitchAngle: Float = 0f,
    @JvmField var ptzRollAngle: Float = 0f,
    @JvmField var ptzRollAngleToCrawler: Float = 0f,
    @JvmField var ptzAirPressure1: Int = 0,
    @JvmField var ptzAirPressure2: Int = 0,
    @JvmField var ptzTemperature: Int = 0,
    @JvmField var ptzHumidity: Int = 0,
    @JvmField var ptzOnline: Int = 0,

    @JvmField var craneHeight: Int = 0,
    @JvmField var craneAngle: Float = 0f,
    @JvmField var craneAirPressure1: Int = 0,
    @JvmField var craneAirPressure2: Int = 0,
    @JvmField var craneTemperature: Int = 0,
    @JvmField var craneHumidity: Int = 0,
    @JvmField var craneOnline: Int = 0,

    @JvmField var controlIpStuffix: Int = 0,
    @JvmField var crawlerModel: Int = 0,
    @JvmField var crawlerFirmwareVersion: String = "",
    @JvmField var ptzFirmwareVersion: String = "",
    @JvmField var crawlerUid: String = "",
    @JvmField var laserPowerState: Int = -1,
    @JvmField var lightFrontPowerState: Int = -1,
    @JvmField var lightBackPowerState: Int = -1,
    @JvmField var craneHeightMax: Int = -1
) {
    /**
     * Declared in the class body, so copy() resets it to -1, and two objects differing only here
     * compare equal and hash alike. Within this class only the 33-argument updateData writes it.
     */
    @JvmField var crawlerClutchState: Int = -1

    // ptzRollAngleToCrawler 값은 ptzRollAngle 값으로 채움
    constructor(
        crawlerPitchAngle: Float,
        crawlerRollAngle: Float,
        crawlerYawAngle: Float,
        crawlerAirPressure1: Int,
        crawlerAirPressure2: Int,
        crawlerTemperature: Int,
        crawlerHumidity: Int,
        crawlerWheelLaps: Long,
        ptzPitchAngle: Float,
        ptzRollAngle: Float,
        ptzAirPressure1: Int,
        ptzAirPressure2: Int,
        ptzTemperature: Int,
        ptzHumidity: Int,
        ptzOnline: Int,
        craneHeight: Int,
        craneAngle: Float,
        craneAirPressure1: Int,
        craneAirPressure2: Int,
        craneTemperature: Int,
        craneHumidity: Int,
        craneOnline: Int
    ) : this(
        crawlerPitchAngle, crawlerRollAngle, crawlerYawAngle,
        crawlerAirPressure1, crawlerAirPressure2, crawlerTemperature, crawlerHumidity, crawlerWheelLaps,
        ptzPitchAngle, ptzRollAngle, ptzRollAngle,
        ptzAirPressure1, ptzAirPressure2, ptzTemperature, ptzHumidity, ptzOnline,
        craneHeight, craneAngle,
        craneAirPressure1, craneAirPressure2, craneTemperature, craneHumidity, craneOnline,
        0
    )

    // 확장된 updateData 함수
    fun updateData(
        crawlerPitchAngle: Float,
        crawlerRollAngle: Float,
        crawlerYawAngle: Float,
        crawlerAirPressure1: Int,
        crawlerAirPressure2: Int,
        crawlerTemperature: Int,
        crawlerHumidity: Int,
        crawlerWheelLaps: Long,
        ptzPitchAngle: Float,
        ptzRollAngle: Float,
        ptzRollAngleToCrawler: Float,
        ptzAirPressure1: Int,
        ptzAirPressure2: Int,
        ptzTemperature: Int,
        ptzHumidity: Int,
        ptzOnline: Int,
        craneHeight: Int,
        craneAngle: Float,
        craneAirPressure1: Int,
        craneAirPressure2: Int,
        craneTemperature: Int,
        craneHumidity: Int,
        craneOnline: Int,
        controlIpStuffix: Int,
        crawlerType: Int,
        crawlerFirmwareVersion: String,
        ptzFirmwareVersion: String,
        crawlerUid: String,
        laserPowerState: Int,
        lightFrontPowerState: Int,
        lightBackPowerState: Int,
        craneHeightMax: Int
    ) {
        // Overwrites every primary-constructor property, one assignment per parameter with no
        // checks or range limits. It leaves crawlerClutchState untouched, so a caller using this
        // overload keeps whatever clutch value was stored before.
        this.crawlerPitchAngle = crawlerPitchAngle
        this.crawlerRollAngle = crawlerRollAngle
        this.crawlerYawAngle = crawlerYawAngle
        this.crawlerAirPressure1 = crawlerAirPressure1
        this.crawlerAirPressure2 = crawlerAirPressure2
        this.crawlerTemperature = crawlerTemperature
        this.crawlerHumidity = crawlerHumidity
        this.crawlerWheelLaps = crawlerWheelLaps

        this.ptzPitchAngle = ptzPitchAngle
        this.ptzRollAngle = ptzRollAngle
        // The secondary constructor copies ptzRollAngle into this field, but updates take the PTZ
        // roll relative to the crawler as its own argument, so the two values can differ after the
        // first update.
        this.ptzRollAngleToCrawler = ptzRollAngleToCrawler
        this.ptzAirPressure1 = ptzAirPressure1
        this.ptzAirPressure2 = ptzAirPressure2
        this.ptzTemperature = ptzTemperature
        this.ptzHumidity = ptzHumidity
        this.ptzOnline = ptzOnline

        this.craneHeight = craneHeight
        this.craneAngle = craneAngle
        this.craneAirPressure1 = craneAirPressure1
        this.craneAirPressure2 = craneAirPressure2
        this.craneTemperature = craneTemperature
        this.craneHumidity = craneHumidity
        this.craneOnline = craneOnline
        // Besides the primary constructor, this is the only place in the class that sets
        // controlIpStuffix; the secondary constructor fixes it at 0.
        this.controlIpStuffix = controlIpStuffix
        // The parameter is named crawlerType but is stored in crawlerModel, so Kotlin callers
        // using named arguments must pass crawlerType.
        this.crawlerModel = crawlerType
        this.crawlerFirmwareVersion = crawlerFirmwareVersion
        this.ptzFirmwareVersion = ptzFirmwareVersion
        this.crawlerUid = crawlerUid
        // Passing -1 puts a power state back to the value a new object starts with.
        this.laserPowerState = laserPowerState
        this.lightFrontPowerState = lightFrontPowerState
        this.lightBackPowerState = lightBackPowerState
        // Stored as given; nothing here compares craneHeight against this maximum.
        this.craneHeightMax = craneHeightMax
    }

    // 클러치 상태를 포함한 확장된 updateData 함수
    fun updateData(
        crawlerPitchAngle: Float,
        crawlerRollAngle: Float,
        crawlerYawAngle: Float,
        crawlerAirPressure1: Int,
        crawlerAirPressure2: Int,
        crawlerTemperature: Int,
        crawlerHumidity: Int,
        crawlerWheelLaps: Long,
        ptzPitchAngle: Float,
        ptzRollAngle: Float,
        ptzRollAngleToCrawler: Float,
        ptzAirPressure1: Int,
        ptzAirPressure2: Int,
        ptzTemperature: Int,
        ptzHumidity: Int,
        ptzOnline: Int,
        craneHeight: Int,
        craneAngle: Float,
        craneAirPressure1: Int,
        craneAirPressure2: Int,
        craneTemperature: Int,
        craneHumidity: Int,
        craneOnline: Int,
        controlIpStuffix: Int,
        crawlerType: Int,
        crawlerFirmwareVersion: String,
        ptzFirmwareVersion: String,
        crawlerUid: String,
        laserPowerState: Int,
        lightFrontPowerState: Int,
        lightBackPowerState: Int,
        craneHeightMax: Int,
        crawlerClutchState: Int
    ) {
        // Hands the 32 shared values to the shorter overload, so both overloads fill those fields
        // identically, and only then writes the clutch state.
        this.updateData(
            crawlerPitchAngle,
            crawlerRollAngle,
            crawlerYawAngle,
            crawlerAirPressure1,
            crawlerAirPressure2,
            crawlerTemperature,
            crawlerHumidity,
            crawlerWheelLaps,
            ptzPitchAngle,
            ptzRollAngle,
            ptzRollAngleToCrawler,
            ptzAirPressure1,
            ptzAirPressure2,
            ptzTemperature,
            ptzHumidity,
            ptzOnline,
            craneHeight,
            craneAngle,
            craneAirPressure1,
            craneAirPressure2,
            craneTemperature,
            craneHumidity,
            craneOnline,
            controlIpStuffix,
            crawlerType,
            crawlerFirmwareVersion,
            ptzFirmwareVersion,
            crawlerUid,
            laserPowerState,
            lightFrontPowerState,
            lightBackPowerState,
            craneHeightMax
        )
        // Example: calling this overload with crawlerClutchState 1 and later the 32-argument
        // overload leaves crawlerClutchState at 1, since no other line in the class changes it.
        this.crawlerClutchState = crawlerClutchState
    }
}
