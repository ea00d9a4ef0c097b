package art.zoetrope.remote

/** One member to upload to, with its API and generation. */
data class UploadTarget(val member: DeviceState, val api: RemoteApi, val generation: Int)
