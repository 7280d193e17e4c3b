package com.garnelio.robot.cctv.data.model

/**
 * Represents metadata for an inspection record, including location, equipment conditions,
 * system classifications, and environmental context.
 */
data class Header1(

    /** Identifier for where access to the asset is provided. */
    val Access_Point: String? = null,

    /** Easting coordinate of the access point in the specified coordinate system. */
    val Access_Point_Easting: String? = null,

    /** Elevation of the access point. */
    val Access_Point_Elevation: String? = null,

    /** Northing coordinate of the access point in the specified coordinate system. */
    val Access_Point_Northing: String? = null,

    /** Method or mode of access to the asset. */
    val Access_Type: String? = null,

    /** Additional details about components not explicitly categorized. */
    val AdditionalComponentInfo: String? = null,

    /** Free-form text field for any supplementary inspector notes. */
    val Additional_Info: String? = null,

    /** Height of the adjustment ring. */
    val Adjustment_Ring_Height: String? = null,

    /** Material type of the adjustment ring. */
    val Adjustment_Ring_Material: String? = null,

    /** Configuration type of the adjustment ring. */
    val Adjustment_Ring_Type: String? = null,

    /** General condition assessment of the bench. */
    val Bench_Condition: String? = null,

    /** Type of lining used for the bench. */
    val Bench_Lining: String? = null,

    /** Material composition of the bench. */
    val Bench_Material: String? = null,

    /** Indicates whether a bench is present in the asset. */
    val Bench_Present: String? = null,

    /** Size of the center cover. */
    val Center_Cover_Size: String? = null,

    /** Certificate number of the inspector or contractor. */
    val Certificate_Number: String? = null,

    /** General condition assessment of the channel. */
    val Channel_Condition: String? = null,

    /** Level of exposure of the channel. */
    val Channel_Exposure: String? = null,

    /** Whether the channel is installed. */
    val Channel_Installed: String? = null,

    /** Material composition of the channel. */
    val Channel_Material: String? = null,

    /** Type or configuration of the channel. */
    val Channel_Type: String? = null,

    /** Clear opening of the chimney. */
    val Chimney_Clear_Opening: String? = null,

    /** General condition assessment of the chimney. */
    val Chimney_Condition: String? = null,

    /** Depth of the chimney. */
    val Chimney_Depth: String? = null,

    /** Chimney I/I value. */
    val Chimney_InI: String? = null,

    /** Exterior lining material of the chimney. */
    val Chimney_Lining_Exterior: String? = null,

    /** Interior lining material of the chimney. */
    val Chimney_Lining_Interior: String? = null,

    /** Primary material of the chimney. */
    val Chimney_Material1: String? = null,

    /** Secondary material of the chimney (if applicable). */
    val Chimney_Material2: String? = null,

    /** Indicates whether a chimney structure is present. */
    val Chimney_Present: String? = null,

    /** City location where the asset is situated. */
    val City: String? = null,

    /** Method used to apply protective coating. */
    val Coating_Method: String? = null,

    /** General condition assessment of the cone. */
    val Cone_Condition: String? = null,

    /** Depth of the cone section. */
    val Cone_Depth: String? = null,

    /** Exterior lining material of the cone. */
    val Cone_Lining_Exterior: String? = null,

    /** Interior lining material of the cone. */
    val Cone_Lining_Interior: String? = null,

    /** Primary material of the cone. */
    val Cone_Material: String? = null,

    /** Type or configuration of the cone. */
    val Cone_Type: String? = null,

    /** Level of risk if the component or system fails. */
    val Consequence_Of_Failure: String? = null,

    /** Coordinate system used for geolocation. */
    val Coordinate_System: String? = null,

    /** Diameter of the bearing surface under the cover. */
    val Cover_Bearing_Surface_Dia: String? = null,

    /** Width of the bearing surface under the cover. */
    val Cover_Bearing_Surface_Width: String? = null,

    // Cover condition flags
    val Cover_Condition_BoltsMissing: Boolean,
    val Cover_Condition_Broken: Boolean,
    val Cover_Condition_Corroded: Boolean,
    val Cover_Condition_Cracked: Boolean,
    val Cover_Condition_Missing: Boolean,
    val Cover_Condition_Restraint_Defective: Boolean,
    val Cover_Condition_Restraint_Missing: Boolean,
    val Cover_Condition_Sound: Boolean,

    /** Evaluation of how well the cover fits into the frame. */
    val Cover_Frame_Fit: String? = null,

    /** Material or style of the cover insert. */
    val Cover_Insert_Type: String? = null,

    /** Material of the cover. */
    val Cover_Material: String? = null,

    /** Geometric shape of the cover. */
    val Cover_Shape: String? = null,

    /** Diameter of the cover. */
    val Cover_Size: String? = null,

    /** Width of the cover. */
    val Cover_Size_Width: String? = null,

    // Cover type flags
    val Cover_Type_Bolted: Boolean,
    val Cover_Type_Gasketed: Boolean,
    val Cover_Type_Hatch_Double: Boolean,
    val Cover_Type_Hatch_Single: Boolean,
    val Cover_Type_Inner_Cover: Boolean,
    val Cover_Type_Lamphole: Boolean,
    val Cover_Type_Locking: Boolean,
    val Cover_Type_Removable_Center: Boolean,
    val Cover_Type_Solid: Boolean,
    val Cover_Type_Vented: Boolean,

    /** Client or utility organization associated with the asset. */
    val Customer: String? = null,

    /** Date when the asset was most recently cleaned. */
    val Date_Cleaned: String? = null,

    /** Orientation or heading direction of the asset. */
    val Direction: String? = null,

    /** Easting coordinate of the downstream node. */
    val Down_Easting: String? = null,

    /** Elevation of the downstream side of the asset. */
    val Down_Elevation: String? = null,

    /** Grade-to-invert distance on the downstream side. */
    val Down_Grade_to_Invert: String? = null,

    /** Northing coordinate of the downstream node. */
    val Down_Northing: String? = null,

    /** Rim-to-grade distance on the downstream side. */
    val Down_Rim_to_Grade: String? = null,

    /** Rim-to-invert distance on the downstream side. */
    val Down_Rim_to_Invert: String? = null,

    /** Label or ID of the downstream manhole. */
    val Downstream_MH: String? = null,

    /** Description or code of the drainage area served. */
    val Drainage_Area: String? = null,

    /** Easting coordinate of the main node or surface point. */
    val Easting: String? = null,

    /** Elevation of the main asset node or reference point. */
    val Elevation: String? = null,

    /** Evidence of past surcharge or overflow events. */
    val Evidence_Surcharge: String? = null,

    /** Type of flow control mechanism used. */
    val Flow_Control: String? = null,

    /** Depth of the frame's bearing surface. */
    val Frame_Bearing_Surface_Depth: String? = null,

    /** Width of the bearing surface on the frame. */
    val Frame_Bearing_Surface_Width: String? = null,

    /** Diameter of the clear opening in the frame. */
    val Frame_Clear_Open_Diam: String? = null,

    /** Width of the clear opening in the frame. */
    val Frame_Clear_Open_Width: String? = null,

    // Frame condition flags
    val Frame_Condition_Broken: Boolean,
    val Frame_Condition_Coated: Boolean,
    val Frame_Condition_Corroded: Boolean,
    val Frame_Condition_Cracked: Boolean,
    val Frame_Condition_Missing: Boolean,
    val Frame_Condition_Sound: Boolean,

    /** Overall depth of the frame component. */
    val Frame_Depth: String? = null,

    /** Material of the frame. */
    val Frame_Material: String? = null,

    /** Offset distance of the frame. */
    val Frame_Offset_Distance: String? = null,

    /** Sealing behavior of the frame with respect to inflow. */
    val Frame_Seal_Inflow: String? = null,

    /** Accuracy of GPS data used. */
    val GPS_Accuracy: String? = null,

    /** Distance from grade to invert. */
    val Grade_to_Invert: String? = null,

    /** Height of an asset or its components. */
    val Height: String? = null,

    /** Diameter of holes or penetrations. */
    val Hole_Diameter: String? = null,

    /** Identifier or count for holes in the asset. */
    val Hole_Number: String? = null,

    /** Potential for inflow from surface runoff. */
    val Inflow_Potential_from_Runoff: String? = null,

    // Insert condition flags
    val Insert_Condition_Corroded: Boolean,
    val Insert_Condition_Cracked: Boolean,
    val Insert_Condition_InsertFell: Boolean,
    val Insert_Condition_Leaking: Boolean,
    val Insert_Condition_PoorlyFitting: Boolean,
    val Insert_Condition_Sound: Boolean,

    /** Level of inspection performed. */
    val InspectionLevel: String? = null,

    /** Date the inspection was conducted. */
    val Inspection_Date: String? = null,

    /** Status of the inspection. */
    val Inspection_Status: String? = null,

    // Technology used flags
    val Inspection_Technology_Used_CCTV: Boolean,
    val Inspection_Technology_Used_Laser: Boolean,
    val Inspection_Technology_Used_Other: Boolean,
    val Inspection_Technology_Used_Sidewall: Boolean,
    val Inspection_Technology_Used_Sonar: Boolean,
    val Inspection_Technology_Used_Zoom: Boolean,

    /** Time the inspection was conducted. */
    val Inspection_Time: String? = null,

    /** Whether measurements are in imperial units. */
    val IsImperial: Boolean,

    /** Reference identifier for a lateral segment used during inspection. */
    val Lateral_Segment_Reference: String? = null,

    /** Length of the asset surveyed during inspection. */
    val Length_Surveyed: String? = null,

    /** Method used for lining the asset interior. */
    val Lining_Method: String? = null,

    /** Coded label representing the location. */
    val Location_Code: String? = null,

    /** Additional descriptive details about the asset location. */
    val Location_Details: String? = null,

    /** Coordinate system specifically used for manhole positioning. */
    val MH_Coordinate_System: String? = null,

    /** Function or use of the manhole. */
    val MH_Use: String? = null,

    /** Unique identifier for the manhole asset. */
    val Manhole_Number: String? = null,

    /** General material classification. */
    val Material: String? = null,

    /** Label assigned to a specific media file. */
    val Media_Label: String? = null,

    /** Northing coordinate of the main asset node or point. */
    val Northing: String? = null,

    /** Name of the organization or individual that owns the asset. */
    val Owner: String? = null,

    /** Purchase order number associated with the asset's procurement or maintenance. */
    val PO_Number: String? = null,

    /** Length of a pipe segment between joints. */
    val Pipe_Joint_Length: String? = null,

    /** Unique segment identifier for the pipe. */
    val Pipe_Segment_Reference: String? = null,

    /** Intended use or purpose of the pipe. */
    val Pipe_Use: String? = null,

    /** Indicates whether pre-cleaning was completed. */
    val PreCleaning: String? = null,

    /** Pressure value measured during the inspection. */
    val Pressure_Value: String? = null,

    /** Name of the project associated with the inspection. */
    val Project: String? = null,

    /** Label or ID of the property line near the asset. */
    val Property_Line: String? = null,

    /** Primary purpose of the inspection. */
    val Purpose: String? = null,

    /** Indicates if reverse setup was used during inspection. */
    val Reverse_Setup: String? = null,

    /** Name of the person who reviewed the inspection. */
    val Reviewed_By: String? = null,

    /** Certification number of the reviewer. */
    val Reviewer_Certificate_Number: String? = null,

    /** Elevation of the rim invert. */
    val Rim_Invert: String? = null,

    /** Rim-to-grade distance. */
    val Rim_to_Grade: String? = null,

    /** Exposed rim-to-grade distance. */
    val Rim_to_Grade_Exposed: String? = null,

    /** Rim-to-invert distance. */
    val Rim_to_Invert: String? = null,

    // Ring condition flags
    val Ring_Condition_Broken: Boolean,
    val Ring_Condition_Corroded: Boolean,
    val Ring_Condition_Cracked: Boolean,
    val Ring_Condition_Leaking: Boolean,
    val Ring_Condition_PoorInstall: Boolean,
    val Ring_Condition_Sound: Boolean,

    // Seal condition flags
    val Seal_Condition_Cracked: Boolean,
    val Seal_Condition_Loose: Boolean,
    val Seal_Condition_Missing: Boolean,
    val Seal_Condition_Offset: Boolean,
    val Seal_Condition_Sound: Boolean,

    /** Shape of the asset or component. */
    val Shape: String? = null,

    /** Sheet number or reference page in a document or drawing. */
    val Sheet_Number: String? = null,

    /** Size of the asset or component (general, context-dependent). */
    val Size: String? = null,

    /** The manhole from which the segment or inspection began. */
    val StartManhole: String? = null,

    /** Material of the step. */
    val Step_Material: String? = null,

    /** Identifier or number assigned to the step. */
    val Step_Number: String? = null,

    /** Street location associated with the asset. */
    val Street: String? = null,

    // Surface type flags
    val Surface_Type_Asphalt: Boolean,
    val Surface_Type_ConcreteCollar: Boolean,
    val Surface_Type_ConcretePavement: Boolean,
    val Surface_Type_GrassDirt: Boolean,
    val Surface_Type_Gravel: Boolean,
    val Surface_Type_Other: Boolean,

    /** Name or ID of the inspector or team conducting the survey. */
    val Surveyed_By: String? = null,

    /** Location of a tap or lateral service line connection. */
    val Tap_Location: String? = null,

    /** Total length of the asset. */
    val Total_Length: String? = null,

    /** Easting coordinate of the upstream node. */
    val Up_Easting: String? = null,

    /** Elevation of the upstream side of the asset. */
    val Up_Elevation: String? = null,

    /** Grade-to-invert distance on the upstream side. */
    val Up_Grade_to_Invert: String? = null,

    /** Northing coordinate of the upstream node. */
    val Up_Northing: String? = null,

    /** Rim-to-grade distance on the upstream side. */
    val Up_Rim_to_Grade: String? = null,

    /** Rim-to-invert distance on the upstream side. */
    val Up_Rim_to_Invert: String? = null,

    /** Label or ID of the upstream manhole. */
    val Upstream_MH: String? = null,

    /** Vertical datum used for elevation measurements. */
    val Vertical_Datum: String? = null,

    /** Size of the wall. */
    val Wall_BySize: String? = null,

    /** General condition assessment of the wall. */
    val Wall_Condition: String? = null,

    /** Depth of the wall section. */
    val Wall_Depth: String? = null,

    /** Diameter of the wall. */
    val Wall_Diam: String? = null,

    /** Exterior lining material for the wall. */
    val Wall_Lining_Exterior: String? = null,

    /** Interior lining material for the wall. */
    val Wall_Lining_Interior: String? = null,

    /** Wall material. */
    val Wall_Material: String? = null,

    /** Weather conditions recorded during the inspection. */
    val Weather: String? = null,

    /** Width of the asset or component. */
    val Width: String? = null,

    /** Work order number or ID associated with the inspection. */
    val WorkOrder: String? = null,

    /** Year the asset was originally constructed. */
    val Year_Constructed: String? = null,

    /** Year the asset was last renewed or rehabilitated. */
    val Year_Renewed: String? = null
)
