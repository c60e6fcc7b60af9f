package com.alnofen.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.alnofen.app.R

/** The app's mark (a plain placeholder of the art). */
@Composable
fun TzMark(modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.tz_mark), contentDescription = "AlnoFen", modifier = modifier)
}
