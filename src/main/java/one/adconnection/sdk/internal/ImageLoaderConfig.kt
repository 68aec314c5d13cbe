package one.adconnection.sdk.internal

import android.content.Context
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

class ImageLoaderConfig {
    class ImageLoaderConfigBuilder(context: Context) : ImageLoaderConfiguration.Builder(context) {
        fun options(options: DisplayImageOptions): ImageLoaderConfigBuilder {
            defaultDisplayImageOptions(options)
            return this
        }
    }
}
