/*
 * Renders the form for creating a new inspection record, plus a two-step date and time picker that
 * the form opens. InspectionForm takes the draft entity from the view model and passes it, with
 * callbacks, to InspectionFormContent. That content keeps no state of its own: every edit sends a
 * changed copy through onUpdate, and the change appears only once the caller passes that copy back
 * in. Coded fields use spinners backed by parallel label and code string arrays; they store the
 * code and find the shown label by the code's position. The date field opens
 * FullDateTimePickerModal, whose Calendar result is stored as epoch milliseconds, and Cancel and
 * Done go to onBack and onSave.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import android.icu.util.Calendar
import android.icu.util.TimeZone
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.components.TitleTextField
import com.garnelio.robot.cctv.ui.screens.main.dialog.InspectionState
import com.garnelio.robot.cctv.ui.screens.main.dialog.InspectionViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkBlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.MediumSlateGrey
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Draws a full-width clickable 60dp bar with a label and an arrow badge. The arrow points right
 * when collapsed and turns down when isExpanded is true, so the caller owns the expanded flag and
 * flips it in onClick.
 */
@Composable
fun DateRow(label: String, isExpanded: Boolean, onClick: () -> Unit) {
  // clip comes before background and clickable, so both the fill and the touch feedback follow the
  // 8dp rounded corners.
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .height(60.dp)
              .clip(RoundedCornerShape(8.dp))
              .background(BlueGrey)
              .clickable(onClick = onClick),
      verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier =
                Modifier.padding(start = 5.dp)
                    .size(50.dp)
                    .background(DarkBlueGrey, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center) {
              // With contentDescription set to null, accessibility services read only the label
              // text beside the arrow.
              Icon(
                  imageVector = Icons.Default.PlayArrow,
                  contentDescription = null,
                  modifier = Modifier.size(30.dp).rotate(if (isExpanded) 90f else 0f),
                  tint = Color.White)
            }

        Spacer(Modifier.width(20.dp))
        Text(text = label, color = Charcoal, fontSize = 24.sp, fontWeight = FontWeight.Medium)
      }
}

/**
 * Connects the stateless form to InspectionViewModel. With no model, as in tooling, it shows a
 * default InspectionEntity, and every callback does nothing because each one goes through a safe
 * call.
 */
@Composable
fun InspectionForm(modifier: Modifier = Modifier, model: InspectionViewModel? = null) {

  val viewState: InspectionState? = model?.viewState
  // Falls back to a fresh InspectionEntity when either the view state or its draft is null, so the
  // form always has an entity to render.
  val createInspection = viewState?.createInspection ?: InspectionEntity()

  // Each edit sends the whole changed entity to updateCreateInspection. It reaches the screen only
  // if the model later returns it through viewState.createInspection.
  InspectionFormContent(
      modifier = modifier,
      ispn = createInspection,
      onUpdate = { updatedIspn -> model?.updateCreateInspection(updatedIspn) },
      onBack = { model?.backToDetail() },
      onSave = { model?.saveCreateInspection() })
}

/**
 * Holds no copy of the entity. Every field shows ispn exactly as given, and each change calls
 * onUpdate with ispn.copy that alters one field, so the copy is always based on the ispn of the
 * latest composition.
 */
@Composable
fun InspectionFormContent(
    modifier: Modifier = Modifier,
    ispn: InspectionEntity,
    onUpdate: (InspectionEntity) -> Unit = {},
    onBack: () -> Unit = {},
    onSave: () -> Unit = {}
) {


  // The 840dp minimum height gives the inner weighted column room to work. The title, the dividers
  // and the button row stay fixed while the middle part scrolls.
  Column(
      modifier =
          modifier
              .fillMaxWidth()
              .heightIn(min = 840.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(DarkSlateGrey)
              .padding(40.dp),
  ) {
    Text(
        stringResource(R.string.create_new_inspection),
        color = BlueGrey,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold)

    HorizontalDivider(thickness = 2.dp, color = MediumSlateGrey)

    Spacer(Modifier.height(12.dp))

    // weight(1f) lets this column take whatever height the title and button row leave.
    // verticalScroll then makes the fields scroll inside that space instead of pushing the buttons
    // off the dialog.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())) {
      // The 2:1 weights give the wider field two thirds of the row, minus the 16dp spacer.
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Only the text of the callback value is copied into the entity, so cursor and selection
        // are not kept in the entity.
        TitleTextField(
            modifier = Modifier.weight(2f).height(50.dp),
            title = stringResource(id = R.string.surveyed_by),
            text = ispn.surveyedBy,
            hint = stringResource(id = R.string.enter_id),
            onValueChange = { onUpdate(ispn.copy(surveyedBy = it.text)) })
        Spacer(Modifier.width(16.dp))
        TitleTextField(
            modifier = Modifier.weight(1f).height(50.dp),
            title = stringResource(id = R.string.certification),
            text = ispn.certification,
            hint = stringResource(id = R.string.enter_no),
            onValueChange = { onUpdate(ispn.copy(certification = it.text)) })
      }

      Spacer(Modifier.height(10.dp))

      // This flag is remembered only in this composition. Whether the picker is open is a local UI
      // matter, not part of the entity or view model.
      val showDatePicker = remember { mutableStateOf(false) }

      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        stringArrayResource(id = R.array.locations).toMutableList()
        stringArrayResource(id = R.array.location_codes)

        TitleTextField(
            modifier = Modifier.weight(2f).height(50.dp),
            title = stringResource(id = R.string.location),
            text = ispn.location,
            hint = stringResource(id = R.string.enter_location),
            onValueChange = { onUpdate(ispn.copy(location = it.text)) })
        Spacer(Modifier.width(16.dp))

        // Shows ispn.date, an epoch-millisecond value, formatted in the device's default time
        // zone. The fixed US locale keeps the output independent of the device language. readOnly
        // and enabled=false keep typing out, and the modifier's clickable is what opens the
        // picker.
        TitleTextField(
            modifier = Modifier.weight(1f).height(50.dp).clickable { showDatePicker.value = true },
            title = stringResource(id = R.string.date),
            text =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(ispn.date),
            hint = stringResource(id = R.string.enter_date),
            readOnly = true,
            enabled = false,
            onValueChange = {})
      }

      // The picker is shown only while the flag is set. It calls onDismiss both on cancel and
      // right after a selection, so either path clears the flag and closes it.
      if (showDatePicker.value) {
        // The chosen Calendar is stored as its epoch milliseconds, so the date field then shows
        // that instant read back in the default zone.
        FullDateTimePickerModal(
            onDateTimeSelected = { calendar ->
              onUpdate(ispn.copy(date = calendar.timeInMillis))
            },
            onDismiss = { showDatePicker.value = false })
      }
      Spacer(Modifier.height(10.dp))

      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TitleTextField(
            modifier = Modifier.weight(2f).height(50.dp),
            title = stringResource(id = R.string.city),
            text = ispn.city,
            hint = stringResource(id = R.string.enter_city),
            onValueChange = { onUpdate(ispn.copy(city = it.text)) })
        Spacer(Modifier.width(16.dp))

        // Labels and codes come from two separate arrays read by the same index, so the resources
        // must list them in the same order and with the same length.
        val weatherItems = stringArrayResource(id = R.array.weather_conditions).toMutableList()
        val weatherItemsCodes = stringArrayResource(id = R.array.weather_codes)

        // selectedIndex is the position of the stored code in the code array, and indexOf gives -1
        // when the field holds no listed code. Choosing option 2 stores weatherItemsCodes[2], so
        // the label and code at one position always travel together.
        CustomSpinner(
            modifier = Modifier.weight(1f).height(50.dp),
            label = stringResource(id = R.string.weather),
            options = weatherItems,
            selectedIndex = weatherItemsCodes.indexOf(ispn.weather),
            onOptionSelected = { index, _ -> onUpdate(ispn.copy(weather = weatherItemsCodes[index])) })
      }

      Spacer(Modifier.height(10.dp))

      TitleTextField(
          modifier = Modifier.fillMaxWidth().height(50.dp),
          title = stringResource(id = R.string.notes),
          text = ispn.notes,
          hint = stringResource(id = R.string.enter_notes),
          onValueChange = {
            onUpdate(ispn.copy(notes = it.text))
          })

      Spacer(Modifier.height(18.dp))

      HorizontalDivider(thickness = 2.dp, color = MediumSlateGrey)

      Spacer(Modifier.height(18.dp))

      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top) {
            // Two equal-weight columns split the row. Each stacks its fields 10dp apart, grows to
            // its own height and aligns to the top.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start) {
                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.upstream_manhole),
                      text = ispn.upstreamMh,
                      hint = stringResource(id = R.string.enter_id),
                      onValueChange = { onUpdate(ispn.copy(upstreamMh = it.text)) })

                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.downstream_manhole),
                      text = ispn.downstreamMh,
                      hint = stringResource(id = R.string.enter_id),
                      onValueChange = { onUpdate(ispn.copy(downstreamMh = it.text)) })

                  // Uses the same label and code pairing as weather: the survey direction stores
                  // the code, never the text shown.
                  val directionItems =
                      stringArrayResource(id = R.array.direction).toMutableList()
                  val directionItemsCodes = stringArrayResource(id = R.array.direction_codes)

                  CustomSpinner(
                      modifier = Modifier.height(50.dp),
                      label = stringResource(id = R.string.survey_direction),
                      options = directionItems,
                      selectedIndex = directionItemsCodes.indexOf(ispn.surveyDir),
                      onOptionSelected = { index, _ -> onUpdate(ispn.copy(surveyDir = directionItemsCodes[index])) })

                  val purposeItems = stringArrayResource(id = R.array.Purpose).toMutableList()
                  // Only the code list is searched. Turning it into a mutable list changes neither
                  // indexOf nor the stored value.
                  val purposeItemsCodes = stringArrayResource(id = R.array.purpose_code).toMutableList()

                  CustomSpinner(
                      modifier = Modifier.height(50.dp),
                      label = stringResource(id = R.string.survey_reason),
                      options = purposeItems,
                      selectedIndex = purposeItemsCodes.indexOf(ispn.surveyReason),
                      onOptionSelected = { index, _ -> onUpdate(ispn.copy(surveyReason = purposeItemsCodes[index])) })

                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.work_order),
                      text = ispn.workOrder,
                      hint = stringResource(id = R.string.enter_no),
                      onValueChange = { onUpdate(ispn.copy(workOrder = it.text)) })

                  // The flow control spinner follows the same rule: its selection writes the code
                  // at the chosen index into flowControl.
                  val flowControlItems = stringArrayResource(id = R.array.flow_control).toMutableList()
                  val flowControlItemsCodes = stringArrayResource(id = R.array.flow_control_code)
                  CustomSpinner(
                      modifier = Modifier.height(50.dp),
                      label = stringResource(id = R.string.flow_control),
                      options = flowControlItems,
                      selectedIndex = flowControlItemsCodes.indexOf(ispn.flowControl),
                      onOptionSelected = { index, _ -> onUpdate(ispn.copy(flowControl = flowControlItemsCodes[index])) })

                  // Pre-cleaning labels and codes are paired by position like the other spinners.
                  val preCleaningItems = stringArrayResource(id = R.array.pre_cleaning).toMutableList()
                  val preCleaningItemsCodes = stringArrayResource(id = R.array.pre_cleaning_codes)
                    CustomSpinner(
                        modifier = Modifier.height(50.dp),
                        label = stringResource(id = R.string.pre_cleaning),
                        options = preCleaningItems,
                        selectedIndex = preCleaningItemsCodes.indexOf(ispn.preCleaning),
                        onOptionSelected = { index, _ -> onUpdate(ispn.copy(preCleaning = preCleaningItemsCodes[index])) }
                    )


                  // The decimal keyboard changes only the on-screen keys. The value stays text
                  // exactly as typed, the same as in the other numeric fields below.
                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.pressure_value),
                      text = ispn.pressureValue,
                      hint = stringResource(id = R.string.enter_value),
                      keyboardType = KeyboardType.Decimal,
                      onValueChange = { onUpdate(ispn.copy(pressureValue = it.text)) })
                }

            Spacer(Modifier.width(20.dp))

            // The right column holds the pipe details and mirrors the left column's weight and
            // spacing, so both halves get equal width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start) {
                  val pipeUseItems = stringArrayResource(id = R.array.pipe_use).toMutableList()
                  val pipeUseItemsCodes = stringArrayResource(id=R.array.pipe_use_codes)
                  // No modifier is passed here, unlike the left column's spinners, so this spinner
                  // takes whatever size CustomSpinner gives itself.
                  CustomSpinner(
                        label = stringResource(id = R.string.pipe_use),
                        options = pipeUseItems,
                        selectedIndex = pipeUseItemsCodes.indexOf(ispn.pipeUse),
                        onOptionSelected = { index, _ -> onUpdate(ispn.copy(pipeUse = pipeUseItemsCodes[index])) })

                  val pipeShapeItems = stringArrayResource(id = R.array.pipe_shape).toMutableList()
                  val pipeShapeItemsCodes = stringArrayResource(id = R.array.pipe_shape_codes)
                    CustomSpinner(
                        label = stringResource(id = R.string.pipe_shape),
                        options = pipeShapeItems,
                        selectedIndex = pipeShapeItemsCodes.indexOf(ispn.pipeShape),
                        onOptionSelected = { index, _ -> onUpdate(ispn.copy(pipeShape = pipeShapeItemsCodes[index])) }
                    )

                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.pipe_width),
                      text = ispn.pipeWidth,
                      hint = stringResource(id = R.string.enter_value),
                      keyboardType = KeyboardType.Decimal,
                      onValueChange = { onUpdate(ispn.copy(pipeWidth = it.text)) })

                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.pipe_height),
                      text = ispn.pipeHeight,
                      hint = stringResource(id = R.string.enter_value),
                      keyboardType = KeyboardType.Decimal,
                      onValueChange = { onUpdate(ispn.copy(pipeHeight = it.text)) })

                  // Material labels and codes must line up by index, or a selection would store
                  // another option's code.
                  val pipeMaterialItems = stringArrayResource(id = R.array.pipe_material).toMutableList()
                  val pipeMaterialItemsCodes = stringArrayResource( id = R.array.pipe_material_codes)
                  CustomSpinner(
                        label = stringResource(id = R.string.pipe_material),
                        options = pipeMaterialItems,
                        selectedIndex = pipeMaterialItemsCodes.indexOf(ispn.pipeMaterial),
                        onOptionSelected = { index, _ -> onUpdate(ispn.copy(pipeMaterial = pipeMaterialItemsCodes[index])) }
                    )

                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.pipe_dia),
                      text = ispn.pipeDia,
                      hint = stringResource(id = R.string.enter_value),
                      keyboardType = KeyboardType.Decimal,
                      onValueChange = { onUpdate(ispn.copy(pipeDia = it.text)) })

                  TitleTextField(
                      modifier = Modifier.height(50.dp),
                      title = stringResource(id = R.string.pipe_length),
                      text = ispn.pipeLength,
                      hint = stringResource(id = R.string.enter_value),
                      keyboardType = KeyboardType.Decimal,
                      onValueChange = { onUpdate(ispn.copy(pipeLength = it.text)) })

                  // The lining type arrays feed the pipeRelining field. The label and code at one
                  // index stand for the same option.
                  val liningTypeItems = stringArrayResource(id = R.array.lining_type).toMutableList()
                  val liningTypeItemsCodes = stringArrayResource(id = R.array.lining_type_codes)

                  CustomSpinner(
                        label = stringResource(id = R.string.pipe_relining),
                        options = liningTypeItems,
                        selectedIndex = liningTypeItemsCodes.indexOf(ispn.pipeRelining),
                        onOptionSelected = { index, _ -> onUpdate(ispn.copy(pipeRelining = liningTypeItemsCodes[index])) })
                }
          }

      Spacer(Modifier.height(20.dp))
    }

    // Sits outside the scrolling column, so the divider and buttons stay in view however long the
    // fields get.
    HorizontalDivider(thickness = 2.dp, color = MediumSlateGrey)

    Spacer(Modifier.height(14.dp))

    // spacedBy with Alignment.End packs both buttons against the right edge with 20dp between
    // them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.End),
        verticalAlignment = Alignment.Top) {
          // Cancel hands control to onBack without saving. Changes already went out through
          // onUpdate, so what becomes of them is up to the caller.
          ActionButton(
              modifier = Modifier.height(50.dp).widthIn(min = 140.dp),
              text = stringResource(id = R.string.cancel),
              false,
              onClick = onBack)
          // Done only calls onSave and passes no entity. Saving relies on the caller already
          // holding the latest copy from onUpdate.
          ActionButton(
              modifier = Modifier.height(50.dp).widthIn(min = 140.dp),
              text = stringResource(id = R.string.done),
              false,
              onClick = onSave)
        }
  }
}

/**
 * Previews a partly filled entity with the default no-op callbacks, so typing in the preview never
 * changes what is shown.
 */
@Preview
@Composable
fun PreviewInspectionForm() {
  InspectionFormContent(
      ispn =
          InspectionEntity(
              surveyedBy = "John Doe",
              certification = "CERT123",
              location = "LOC001",
              notes = "Sample Note"))
}

/**
 * Collects a day and then a time in two steps, then reports one Calendar. Both picker states are
 * remembered at this level rather than inside either step, so moving back and forth keeps the
 * picked day and time. onDismiss runs on cancel or an outside tap at either step, and also right
 * after a selection is reported.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullDateTimePickerModal(
    onDateTimeSelected: (Calendar) -> Unit,
    onDismiss: () -> Unit,
) {
  val datePickerState = rememberDatePickerState()
  // In 24-hour mode, hour is already in the 0 to 23 range, so it goes straight into HOUR_OF_DAY
  // with no AM/PM conversion.
  val timeState = rememberTimePickerState(is24Hour = true)
  val step = remember { mutableIntStateOf(0) } // 0 = date, 1 = time

  // Only one dialog exists at a time: changing the step swaps the date dialog for the time dialog.
  if (step.intValue == 0) {
    // Next only moves to the time step. Nothing is reported until Done is pressed there.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
          TextButton(onClick = { step.intValue = 1 }) {
            Text(stringResource(R.string.next_time))
          }
        },
        dismissButton = {
          TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.cancel))
          }
        }) {
          // The selection lives in datePickerState, and selectedDateMillis stays null until the
          // user taps a day.
          DatePicker(state = datePickerState)
        }
  } else {
    // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the fixed 600dp
    // width in modifier takes effect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
          TextButton(
              onClick = {
                val selectedDateMillis = datePickerState.selectedDateMillis
                val calendar =
                    Calendar.getInstance().apply {
                      // selectedDateMillis is null until a day is picked, so the calendar then
                      // keeps today's date and only the chosen time is applied. A picked day
                      // replaces the date first, and the hour and minute are set afterwards so
                      // they override that value's time of day. The picker's value is UTC midnight
                      // of the picked day, so the day is read in UTC.
                      if (selectedDateMillis != null) {
                        // Example: at UTC-5, the picker's midnight UTC falls at 19:00 on the
                        // previous local day, so reading it in the local zone would shift it back
                        // one day. Both calendars count MONTH from zero, so the three fields copy
                        // across directly. With hour 14 and minute 30, the result is 14:30:00
                        // local time on the picked day.
                        val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = selectedDateMillis }
                        set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
                      }
                      set(Calendar.HOUR_OF_DAY, timeState.hour)
                      set(Calendar.MINUTE, timeState.minute)
                      set(Calendar.SECOND, 0)
                    }
                onDateTimeSelected(calendar)
                onDismiss()
              }) { Text(stringResource(R.string.done)) }
        },
        modifier = Modifier.width(600.dp).wrapContentHeight(),
        dismissButton = {
          TextButton(onClick = { step.intValue = 0 }) {
            // Only the step changes here. timeState persists, so coming back to the time step
            // shows the time chosen before.
            Text("Back") // back to date
          }
        },
        text = {
          Column(
              modifier = Modifier.fillMaxWidth(),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = stringResource(R.string.select_time),

                    style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(20.dp))
                // The picker edits timeState in place. Hour and minute are read from it only when
                // Done is pressed.
                TimePicker(state = timeState, modifier = Modifier.padding(horizontal = 0.dp))
              }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false))
  }
}
