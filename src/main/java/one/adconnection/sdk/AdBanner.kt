/*
 * An empty FrameLayout banner container, offering the constructors used from code and from XML
 * inflation.
 */
package one.adconnection.sdk

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdBanner : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
