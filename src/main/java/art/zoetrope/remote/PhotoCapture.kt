package art.zoetrope.remote

import androidx.activity.result.contract.ActivityResultContracts

/**
 * Camera launcher: the input is a content Uri from the FileProvider, the result is true when the
 * picture was saved there.
 */
class PhotoCapture : ActivityResultContracts.TakePicture()
