package one.adconnection.sdk.internal

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

typealias ImageAware = com.nostra13.universalimageloader.core.imageaware.ImageAware
typealias ImageViewAware = com.nostra13.universalimageloader.core.imageaware.ImageViewAware
typealias ImageSize = com.nostra13.universalimageloader.core.assist.ImageSize
typealias ImageLoadingListener = com.nostra13.universalimageloader.core.listener.ImageLoadingListener
typealias FailReason = com.nostra13.universalimageloader.core.assist.FailReason

/**
 * The SDK's process-wide image loader: Universal Image Loader under the names the SDK calls.
 */
class ImageLoader private constructor() : com.nostra13.universalimageloader.core.ImageLoader() {
    val isInitialized: Boolean
        get() = isInited

    fun display(
        uri: String?,
        imageAware: ImageAware?,
        options: DisplayImageOptions?,
        listener: ImageLoadingListener?,
        progressListener: ImageLoadingProgressListener?
    ) {
        displayImage(uri, imageAware, options, listener, progressListener)
    }

    override fun getDiskCache(): FileDiskCache = super.getDiskCache() as FileDiskCache

    companion object {
        private val instance = ImageLoader()

        fun getInstance(): ImageLoader = instance
    }
}
