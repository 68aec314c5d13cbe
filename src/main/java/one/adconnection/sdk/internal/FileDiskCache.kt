package one.adconnection.sdk.internal

import com.nostra13.universalimageloader.cache.disc.DiskCache
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import java.io.File

/**
 * Unlimited disk cache in dir; getFile answers null while an image is not on disk.
 */
class FileDiskCache(dir: File?) : DiskCache by UnlimitedDiskCache(dir) {
    fun getFile(url: String?): File? = get(url)?.takeIf { it.exists() }
}
