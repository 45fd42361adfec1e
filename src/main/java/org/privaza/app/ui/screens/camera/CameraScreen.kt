/*
 * Full-screen black capture screen with a back arrow at the top left and a shutter button at the
 * bottom centre. The shutter starts a coroutine that runs DeviceCamera.takePicture on the IO
 * dispatcher and passes the resulting bytes to onPhotoCaptured.
 */
package org.privaza.app.ui.screens.camera

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.privaza.app.R
import org.privaza.app.platform.DeviceCamera
import org.privaza.app.ui.Navigation

/**
 * Takes a photo with the device camera and hands its JPEG bytes to [onPhotoCaptured].
 */
@Composable
fun CameraScreen(navigation: Navigation, onPhotoCaptured: (ByteArray) -> Unit) {
    // The scope belongs to this composition, so a capture still running is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // The system back gesture and the top-left arrow both go through navigation.back.
    BackHandler { navigation.back() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        IconButton(onClick = navigation.back, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White)
        }
        FilledIconButton(
            onClick = {
                // Hands the photo on from the main thread, whatever dispatcher runs the composition.
                scope.launch(Dispatchers.Main) {
                    // When takePicture gives null, ?.let skips the callback and the screen stays
                    // as it is.
                    withContext(Dispatchers.IO) { DeviceCamera.takePicture() }?.let(onPhotoCaptured)
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp).size(72.dp)
        ) {
            Icon(Icons.Filled.PhotoCamera, stringResource(R.string.add_page), Modifier.size(36.dp))
        }
    }
}
