package app.fadein

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieClipSpec
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty

@Composable
fun AudioProgress(
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    filename: String,
    imageAssetsFolder: String? = null,
    resetWhenStopped: Boolean = true,
    minFrame: Int,
    maxFrame: Int,
    startPos: Int = -1,
    range: Int = 2
) {
    // The composition is null until the asset loads, and LottieAnimation draws nothing until then.
    // A null imageAssetsFolder means no image folder is set.
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset(filename),
        imageAssetsFolder = imageAssetsFolder
    )

    // Loops forever between the frames minFrame and maxFrame, reversing on each repeat
    val progress by animateLottieCompositionAsState(
        composition,
        isPlaying = enabled,
        reverseOnRepeat = true,
        clipSpec = LottieClipSpec.Frame(min = minFrame, max = maxFrame),
        iterations = LottieConstants.IterateForever
    )

    // Tints every layer of the animation with the theme's primary color
    val dynamicProperties = rememberLottieDynamicProperties(
        rememberLottieDynamicProperty(
            property = LottieProperty.COLOR_FILTER,
            value = SimpleColorFilter(MaterialTheme.colorScheme.primary.toArgb()),
            "**"
        )
    )

    // Crop scales the animation to cover the whole box and cuts off whatever overflows. Merge
    // paths are enabled so shapes that use them render.
    LottieAnimation(
        composition = composition,
        progress = {
            // With resetWhenStopped set, a stopped animation rests on its first frame
            if (resetWhenStopped) {
                // 0f is frame 0 of the whole composition, not the clip start, so a stopped
                // animation with minFrame 30 still shows frame 0.
                if (enabled) progress else 0f
            } else {
                // When playback stops, the last clipped progress value is held, so the animation
                // freezes where it paused.
                progress
            }
        },
        modifier = modifier.fillMaxSize(),
        enableMergePaths = true,
        dynamicProperties = dynamicProperties,
        contentScale = ContentScale.Crop
    )
}
