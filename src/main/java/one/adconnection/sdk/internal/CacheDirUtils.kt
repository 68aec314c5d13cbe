package one.adconnection.sdk.internal

import android.content.Context
import com.nostra13.universalimageloader.utils.StorageUtils
import java.io.File

object CacheDirUtils {
    fun createCacheDir(context: Context, preferExternal: Boolean): File =
        StorageUtils.getCacheDirectory(context, preferExternal)
}
