/*
 * Draws a vertical pill-shaped control with a zoom-out button above a thin divider and a zoom-in
 * button below it, and passes taps to the caller's callbacks. A constraint layout centres the
 * divider and places each square icon against it.
 */
package app.fadein

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

@Composable
fun ZoomControls(
    modifier: Modifier = Modifier,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit
) {
    // Modifier order matters here: the white background sits outside the alpha layer and stays
    // opaque, while the border and icons draw at half opacity. The 50 in the corner shape is a
    // percentage, which gives fully rounded ends.
    ConstraintLayout(
        modifier = modifier
            .background(Color.White)
            .alpha(0.5f)
            .border(
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                shape = RoundedCornerShape(50)
            )
    ) {
        val (zoomOutRef, dividerRef, zoomInRef) = createRefs()
        Icon(
            imageVector = Icons.Default.ZoomOut,
            contentDescription = "",
            modifier = Modifier
                .clickable { onZoomOut() }
                .constrainAs(zoomOutRef) {
                    // The icon fills the space between the top edge and the divider, with a 12dp
                    // gap on each side.
                    top.linkTo(parent.top, 12.dp)
                    bottom.linkTo(dividerRef.top, 12.dp)
                    start.linkTo(parent.start, 4.dp)
                    end.linkTo(parent.end, 4.dp)
                    // Width spans the parent minus 4dp on each side, and the 1:1 ratio makes the
                    // height equal, so a 48dp-wide control gives 40dp square icons.
                    width = Dimension.fillToConstraints
                    height = Dimension.ratio("1:1")
                },
            tint = MaterialTheme.colorScheme.onSurface
        )
        HorizontalDivider(
            modifier = Modifier.constrainAs(dividerRef) {
                // Linking the divider to both parent edges centres the 1dp line vertically, which
                // splits the control into equal halves for the icons.
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start, 4.dp)
                end.linkTo(parent.end, 4.dp)
                width = Dimension.fillToConstraints
                height = Dimension.value(1.dp)
            },
            color = MaterialTheme.colorScheme.onSurface
        )
        Icon(
            imageVector = Icons.Default.ZoomIn,
            contentDescription = "",
            modifier = Modifier
                .clickable { onZoomIn() }
                .constrainAs(zoomInRef) {
                    // Mirrors the zoom-out constraints below the divider.
                    bottom.linkTo(parent.bottom, 12.dp)
                    top.linkTo(dividerRef.bottom, 12.dp)
                    start.linkTo(parent.start, 4.dp)
                    end.linkTo(parent.end, 4.dp)
                    width = Dimension.fillToConstraints
                    height = Dimension.ratio("1:1")
                },
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
