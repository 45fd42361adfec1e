/*
 * Extension that empties the view model's image repository.
 */
package org.privaza.app

suspend fun MainViewModel.clearImages() {
    imageRepository.clear()
}
