/*
 * Lists the kinds of annotation a PhotoMark can record.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

enum class PhotoTool { PEN, ELLIPSE, RECTANGLE, ARROW, TEXT }
