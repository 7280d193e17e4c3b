/*
 * Shared look for a measurement dialog: color constants, a radius-based ring color, a gradient
 * brush, and composables for the frame, action buttons and sliders. MeasureDialogFrame runs
 * MeasureDialogImmersiveEffect first, so any content placed in it gets the dialog window's system
 * bars hidden. It then draws a translucent full-screen overlay with a fixed-size rounded gradient
 * panel centered on it, and the caller's content is laid out inside that panel.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.garnelio.robot.cctv.ui.components.getDialogWindow
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.LightOlive
import com.garnelio.robot.pipecrawler.ui.theme.MutedTeal
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen

val measureDialogTitleColor = Color(0xFFFFFFFF)
val measureDialogSubtleTextColor = Color(0xFFD9E4E2)
val measureDialogValueColor = Color(0xFFEAF1DA)
/**
 * Alpha 0xAA makes panels more opaque than the 0x66 overlay below, so text stays readable over the
 * camera view.
 */
val measureDialogPanelColor = Color(0xAA0B1212)
val measureDialogOverlayColor = Color(0x660B1212)
val measureRingColor = Color(0xFFBFCF9B)
/**
 * A property and the function below share the name measureRingColor; a call with parentheses
 * resolves to the function, a bare reference to this Color.
 */
val measureGuideColor = measureRingColor.copy(alpha = 0.8f)
val measureAccentColor = TealGreen
val measurePointColor = Color(0xFFE65B64)

// Interpolates between the two ring colors by radius relative to maxRadius.
fun measureRingColor(
	radius: Double,
	maxRadius: Double,
	alpha: Float = 1f
): Color {
	// Clamped to 0..1. For radius 50 and maxRadius 100 the ratio is 0.5, giving the midpoint
	// color; a radius beyond maxRadius gives the end color.
	val ratio = if (maxRadius > 0.0) {
		(radius / maxRadius).toFloat().coerceIn(0f, 1f)
	} else {
		// A zero or negative maxRadius cannot be divided by, so the full end color is used.
		1f
	}
	val startColor = Color(0xFF5F8178)
	val endColor = Color(0xFFE3F2B4)
	// Each channel is a linear blend in the default color space; the alpha comes from the
	// argument, not from the two endpoint colors.
	return Color(
		red = startColor.red + (endColor.red - startColor.red) * ratio,
		green = startColor.green + (endColor.green - startColor.green) * ratio,
		blue = startColor.blue + (endColor.blue - startColor.blue) * ratio,
		alpha = alpha
	)
}

/**
 * Three stops spread evenly from top to bottom; each call builds a new Brush.
 */
fun measureDialogBackgroundBrush(): Brush = Brush.verticalGradient(
	colors = listOf(
		OliveGreen.copy(alpha = 0.92f),
		BlueGrey.copy(alpha = 0.88f),
		OliveGreen.copy(alpha = 0.78f)
	)
)

@Composable
fun MeasureDialogImmersiveEffect() {
	val window = getDialogWindow()
	// Keyed on the window, so a different window disposes the old effect and reapplies it; a null
	// window does nothing.
	DisposableEffect(window) {
		window?.let {
			WindowCompat.setDecorFitsSystemWindows(it, false)
			val controller = WindowCompat.getInsetsController(it, it.decorView)
			// A swipe shows the bars briefly, and they hide again on their own.
			controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			controller.hide(WindowInsetsCompat.Type.systemBars())
		}
		// Dispose applies the same edge-to-edge, hidden-bar state again rather than showing the
		// bars.
		onDispose {
			window?.let {
				WindowCompat.setDecorFitsSystemWindows(it, false)
				WindowCompat
					.getInsetsController(it, it.decorView)
					.hide(WindowInsetsCompat.Type.systemBars())
			}
		}
	}
}

@Composable
fun MeasureDialogFrame(content: @Composable BoxScope.() -> Unit) {
	MeasureDialogImmersiveEffect()

	Box(
		modifier = Modifier
			.fillMaxSize()
			.background(measureDialogOverlayColor),
		contentAlignment = Alignment.Center
	) {
		// The panel is a fixed 1920 by 1200 dp whatever the screen size; clipping to the same
		// shape as the background keeps content inside the rounded corners.
		Box(
			modifier = Modifier
				.size(1920.dp, 1200.dp)
				.clip(RoundedCornerShape(20.dp))
				.background(
					measureDialogBackgroundBrush(),
					RoundedCornerShape(20.dp)
				),
			content = content
		)
	}
}

@Composable
fun MeasureDialogActionButton(
	modifier: Modifier = Modifier,
	text: String,
	onClick: () -> Unit
) {
	// The remembered source is passed to Button, so collectIsPressedAsState sees its presses and
	// recomposes with the pressed colors.
	val interactionSource = remember { MutableInteractionSource() }
	val isPressed by interactionSource.collectIsPressedAsState()
	val containerColor = if (isPressed) {
		TealGreen.copy(alpha = 0.95f)
	} else {
		MutedTeal.copy(alpha = 0.72f)
	}
	val borderColor = if (isPressed) {
		LightOlive
	} else {
		Color.White.copy(alpha = 0.55f)
	}

	Button(
		onClick = onClick,
		modifier = modifier,
		shape = RoundedCornerShape(8.dp),
		colors = ButtonDefaults.buttonColors(
			containerColor = containerColor,
			contentColor = Color.White
		),
		border = BorderStroke(1.dp, borderColor),
		contentPadding = PaddingValues(horizontal = 22.dp, vertical = 0.dp),
		interactionSource = interactionSource
	) {
		Text(
			text = text,
			color = Color.White,
			fontSize = 22.sp,
			fontWeight = FontWeight.Bold
		)
	}
}

/**
 * The default label is value times 10, truncated: value 7.35 shows "73%", so the 0..10 range reads
 * as 0..100%.
 */
@Composable
fun MeasureDialogSlider(
	title: String,
	value: Float,
	valueText: String = "${(value * 10).toInt()}%",
	onValueChange: (Float) -> Unit
) {
	Column(
		modifier = Modifier
			.clip(RoundedCornerShape(8.dp))
			.background(
				measureDialogPanelColor,
				RoundedCornerShape(8.dp)
			)
			.padding(horizontal = 14.dp, vertical = 12.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		Text(
			text = title,
			color = measureDialogSubtleTextColor,
			fontSize = 20.sp,
			fontWeight = FontWeight.Bold
		)
		Text(
			text = valueText,
			color = measureDialogValueColor,
			fontSize = 24.sp,
			fontWeight = FontWeight.Bold
		)
		// steps = 0 makes the slider continuous. The slider keeps no state of its own, so the
		// caller must feed the changed value back through value.
		Slider(
			value = value,
			onValueChange = onValueChange,
			valueRange = 0f..10f,
			steps = 0,
			colors = SliderDefaults.colors(
				thumbColor = Color.White,
				activeTrackColor = LightOlive,
				activeTickColor = Color.Transparent,
				inactiveTrackColor = Color.White.copy(alpha = 0.28f),
				inactiveTickColor = Color.Transparent
			)
		)
	}
}
