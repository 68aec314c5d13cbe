package one.adconnection.sdk.internal

import com.nostra13.universalimageloader.core.DisplayImageOptions

class ImageLoaderOptions {
    class ImageLoaderOptionsBuilder : DisplayImageOptions.Builder()
}
