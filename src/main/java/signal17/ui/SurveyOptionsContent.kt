/*
 * Draws one survey question's options as tappable chips inside a FlowRow. The chip whose text
 * equals the answer stored in controller.survey under this question's id is highlighted. A tap
 * sends that option to controller.answer, which updates the highlight on the next read.
 */
package signal17.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Row of selectable answer chips for one survey question. */
class SurveyOptionsContent(
    private val options: List<String>,
    private val controller: GameController,
    private val id: String,
) {
    /**
     * Declared as an operator extension on FlowRowScope, so it can only be called from inside a
     * FlowRow's content lambda.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        for (o in options) {
            // A chip counts as selected only when the stored answer for id equals its text
            // exactly.
            val selected = controller.survey[id] == o
            // The selected chip gets dark text on the accent fill. Role.RadioButton marks each
            // chip as one choice in a set for accessibility services.
            Text(
                text = o,
                color = if (selected) Color(0xFF1A1405) else Palette.text,
                fontSize = 14.sp,
                modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(if (selected) Palette.accent else Palette.surface2)
                .clickable(role = Role.RadioButton) { controller.answer(id, o) }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            )
        }
    }
}
