/*
 * Holds one mutable snapshot of drum and cable values that callers refresh in place through a
 * family of updateData overloads. Each overload takes a longer parameter list than the one before
 * and copies exactly those values into the matching properties. A caller that supplies fewer
 * values therefore leaves the remaining properties at their previous contents. Properties declared
 * in the class body sit outside the primary constructor, so the data-class equals, hashCode,
 * toString, copy and componentN functions ignore them.
 */
package com.alratia.cctvsdk

/**
 * Constructor properties are vars, so the generated equals and hashCode follow their current
 * values; an instance stored as a hash key or set element and then updated in place is no longer
 * found under its old hash. DrumLiftingAngle and DrumTorqueCalibrationNum default to -1, while the
 * other numeric properties default to 0.
 */
data class DrumData(
    var distance: Float = 0.0f,
    var cableModel: Int = 0,
    var controlIpStuffix: Int = 0,
    var emergencyState: Int = 0,
    var firmwareVersion: String = "",
    var AbsoluteMeterCounter: Float = 0.0f,
    var RelativeMeterCounter: Float = 0.0f,
    var MeterCoefficient: Float = 0.0f,
    var supportMeterControl: Boolean = false,
    var DrumLiftingAngle: Float = -1f,
    var DrumTorqueCalibrationNum: Int = -1
) {
    /**
     * Body properties start at -1 and change only through direct assignment or the longer
     * updateData overloads. copy() builds the new instance through the primary constructor, so
     * these read -1 on the copy whatever the source held.
     */
    var crawlerPowerSwitchState: Int = -1
    var lcdPowerOffDialogState: Int = -1

    var cableSpeed: Int = -1
    var cableTorque: Int = -1
    var cableClutchState: Int = -1
    var autoWireTakeSwitch: Int = -1

    /**
     * Assigns the nine values that every overload shares. DrumLiftingAngle,
     * DrumTorqueCalibrationNum and all body properties keep what they held, for example -1 on a
     * fresh instance.
     */
    fun updateData(
        distance: Float,
        cableModel: Int,
        controlIpStuffix: Int,
        emergencyState: Int,
        firmwareVersion: String,
        AbsoluteMeterCounter: Float,
        RelativeMeterCounter: Float,
        MeterCoefficient: Float,
        supportMeterControl: Boolean,
    ) {
        this.distance = distance
        this.cableModel = cableModel
        this.controlIpStuffix = controlIpStuffix
        this.emergencyState = emergencyState
        this.firmwareVersion = firmwareVersion
        this.AbsoluteMeterCounter = AbsoluteMeterCounter
        this.RelativeMeterCounter = RelativeMeterCounter
        this.MeterCoefficient = MeterCoefficient
        this.supportMeterControl = supportMeterControl
    }

    /**
     * Adds DrumLiftingAngle and DrumTorqueCalibrationNum to the nine shared values, which covers
     * all eleven constructor properties. The six body properties stay unchanged.
     */
    fun updateData(
        distance: Float,
        cableModel: Int,
        controlIpStuffix: Int,
        emergencyState: Int,
        firmwareVersion: String,
        AbsoluteMeterCounter: Float,
        RelativeMeterCounter: Float,
        MeterCoefficient: Float,
        supportMeterControl: Boolean,
        DrumLiftingAngle: Float,
        DrumTorqueCalibrationNum: Int,
    ) {
        this.distance = distance
        this.cableModel = cableModel
        this.controlIpStuffix = controlIpStuffix
        this.emergencyState = emergencyState
        this.firmwareVersion = firmwareVersion
        this.AbsoluteMeterCounter = AbsoluteMeterCounter
        this.RelativeMeterCounter = RelativeMeterCounter
        this.MeterCoefficient = MeterCoefficient
        this.supportMeterControl = supportMeterControl
        this.DrumLiftingAngle = DrumLiftingAngle
        this.DrumTorqueCalibrationNum = DrumTorqueCalibrationNum
    }

    /**
     * Extends the eleven-value form with crawlerPowerSwitchState and lcdPowerOffDialogState. The
     * four cable properties are not touched.
     */
    fun updateData(
        distance: Float,
        cableModel: Int,
        controlIpStuffix: Int,
        emergencyState: Int,
        firmwareVersion: String,
        AbsoluteMeterCounter: Float,
        RelativeMeterCounter: Float,
        MeterCoefficient: Float,
        supportMeterControl: Boolean,
        DrumLiftingAngle: Float,
        DrumTorqueCalibrationNum: Int,
        crawlerPowerSwitchState: Int,
        lcdPowerOffDialogState: Int
    ) {
        this.distance = distance
        this.cableModel = cableModel
        this.controlIpStuffix = controlIpStuffix
        this.emergencyState = emergencyState
        this.firmwareVersion = firmwareVersion
        this.AbsoluteMeterCounter = AbsoluteMeterCounter
        this.RelativeMeterCounter = RelativeMeterCounter
        this.MeterCoefficient = MeterCoefficient
        this.supportMeterControl = supportMeterControl
        this.DrumLiftingAngle = DrumLiftingAngle
        this.DrumTorqueCalibrationNum = DrumTorqueCalibrationNum
        this.crawlerPowerSwitchState = crawlerPowerSwitchState
        this.lcdPowerOffDialogState = lcdPowerOffDialogState
    }

    /**
     * Also writes cableSpeed and cableTorque, so only cableClutchState and autoWireTakeSwitch keep
     * their earlier values.
     */
    fun updateData(
        distance: Float,
        cableModel: Int,
        controlIpStuffix: Int,
        emergencyState: Int,
        firmwareVersion: String,
        AbsoluteMeterCounter: Float,
        RelativeMeterCounter: Float,
        MeterCoefficient: Float,
        supportMeterControl: Boolean,
        DrumLiftingAngle: Float,
        DrumTorqueCalibrationNum: Int,
        crawlerPowerSwitchState: Int,
        lcdPowerOffDialogState: Int,
        cableSpeed: Int,
        cableTorque: Int
    ) {
        this.distance = distance
        this.cableModel = cableModel
        this.controlIpStuffix = controlIpStuffix
        this.emergencyState = emergencyState
        this.firmwareVersion = firmwareVersion
        this.AbsoluteMeterCounter = AbsoluteMeterCounter
        this.RelativeMeterCounter = RelativeMeterCounter
        this.MeterCoefficient = MeterCoefficient
        this.supportMeterControl = supportMeterControl
        this.DrumLiftingAngle = DrumLiftingAngle
        this.DrumTorqueCalibrationNum = DrumTorqueCalibrationNum
        this.crawlerPowerSwitchState = crawlerPowerSwitchState
        this.lcdPowerOffDialogState = lcdPowerOffDialogState
        this.cableSpeed = cableSpeed
        this.cableTorque = cableTorque
    }

    /**
     * The widest form takes seventeen values and assigns every property the class declares, so
     * after it runs each field holds what the caller passed. Arguments are positional, and many
     * share a type: ten are Int and five are Float. Two arguments of the same type given in the
     * wrong order still compile, and named arguments keep each value on its intended property.
     */
    fun updateData(
        distance: Float,
        cableModel: Int,
        controlIpStuffix: Int,
        emergencyState: Int,
        firmwareVersion: String,
        AbsoluteMeterCounter: Float,
        RelativeMeterCounter: Float,
        MeterCoefficient: Float,
        supportMeterControl: Boolean,
        DrumLiftingAngle: Float,
        DrumTorqueCalibrationNum: Int,
        crawlerPowerSwitchState: Int,
        lcdPowerOffDialogState: Int,
        cableSpeed: Int,
        cableTorque: Int,
        cableClutchState: Int,
        autoWireTakeSwitch: Int
    ) {
        this.distance = distance
        this.cableModel = cableModel
        this.controlIpStuffix = controlIpStuffix
        this.emergencyState = emergencyState
        this.firmwareVersion = firmwareVersion
        this.AbsoluteMeterCounter = AbsoluteMeterCounter
        this.RelativeMeterCounter = RelativeMeterCounter
        this.MeterCoefficient = MeterCoefficient
        this.supportMeterControl = supportMeterControl
        this.DrumLiftingAngle = DrumLiftingAngle
        this.DrumTorqueCalibrationNum = DrumTorqueCalibrationNum
        this.crawlerPowerSwitchState = crawlerPowerSwitchState
        this.lcdPowerOffDialogState = lcdPowerOffDialogState
        this.cableSpeed = cableSpeed
        this.cableTorque = cableTorque
        this.cableClutchState = cableClutchState
        this.autoWireTakeSwitch = autoWireTakeSwitch
    }
}
