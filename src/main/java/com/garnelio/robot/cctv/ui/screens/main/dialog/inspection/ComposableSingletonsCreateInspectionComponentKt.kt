/*
 * Holds four composable lambdas with a row receiver, each showing one Text with a string resource.
 * Keeping them as object fields means every caller shares one instance.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnelio.robot.pipecrawler.R

// Shared text-button labels used by the create-inspection dialog.
internal object `ComposableSingletons$CreateInspectionComponentKt` {
    /**
     * The RowScope receiver fits a Material3 button's content slot.
     */
    internal val `lambda$475309638`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.next_time))
    }
    /**
     * The stringResource lookup follows the current locale.
     */
    internal val `lambda$-340737592`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.cancel))
    }
    /**
     * Same shape; only the resource id differs.
     */
    internal val `lambda$370013659`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.sure))
    }
    internal val `lambda$-998446951`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.back))
    }
}
