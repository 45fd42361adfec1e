/*
 * Provides small Compose pieces for the home screen, plus two design-time previews of HomeScreen.
 * AppTitleRow places the app icon next to the app name. ScanResumeLabel is a RowScope extension,
 * so it can only be called inside a Row. The two previews pass the same no-op callbacks, differing
 * only in the first integer and the recent-document list.
 */
package org.privaza.app.ui.screens.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.privaza.app.R
import org.privaza.app.data.RecentDocument
import org.privaza.app.domain.ExportQuality
import org.privaza.app.ui.dummyNavigation

@Composable
fun AppTitleRow() {
    // Centers the icon and title vertically, with a 10 dp gap between them.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The null contentDescription leaves the icon unannounced by accessibility services, while
        // the text beside it still gives the name.
        Image(
            painter = painterResource(R.drawable.icon),
            contentDescription = null,
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(9.dp))
        )
        Text(stringResource(R.string.app_name))
    }
}

@Composable
fun RowScope.ScanResumeLabel() {
    Text(stringResource(R.string.scan_resume))
}

@Preview
@Composable
private fun HomeScreenEmptyPreview() {
    // Arguments are positional, so they must follow HomeScreen's parameter order.
    HomeScreen(
        0,
        emptyList(),
        dummyNavigation(),
        {},
        {},
        ExportQuality.BALANCED,
        {},
        {},
        {}
    )
}

@Preview
@Composable
private fun HomeScreenWithDocumentPreview() {
    // Holds one sample entry, so the list renders with content.
    val recentDocuments = listOf(
        RecentDocument(
            "content://example/document.pdf",
            "方寸扫描 2026-08-03.pdf",
            "application/pdf",
            1785729600000,
        )
    )
    HomeScreen(
        2,
        recentDocuments,
        dummyNavigation(),
        {},
        {},
        ExportQuality.BALANCED,
        {},
        {},
        {}
    )
}
