/*
 * An immutable set of layout and view resource ids that NativeAdView uses to inflate and fill a
 * native ad. The Builder takes the layout, title and icon ids as required arguments and the other
 * three through chainable setters, and build copies all six values.
 */
package one.adconnection.sdk

class NativeAdViewBinder private constructor(builder: Builder) {
    val layoutId: Int
    val titleId: Int
    val iconImageId: Int
    val mainImageId: Int
    val descriptionId: Int
    val buttonId: Int

    class Builder(val layoutId: Int, val titleId: Int, val iconImageId: Int) {
        /**
         * Any optional view whose setter is not called keeps -1 as its id.
         */
        var mainImageId = -1
        var descriptionId = -1
        var buttonId = -1
        fun setMainImageId(mainImageId: Int): Builder {
            this.mainImageId = mainImageId
            return this
        }

        fun setDescriptionId(descriptionId: Int): Builder {
            this.descriptionId = descriptionId
            return this
        }

        fun setButtonId(buttonId: Int): Builder {
            this.buttonId = buttonId
            return this
        }

        fun build(): NativeAdViewBinder {
            return NativeAdViewBinder(this)
        }
    }

    init {
        layoutId = builder.layoutId
        titleId = builder.titleId
        iconImageId = builder.iconImageId
        mainImageId = builder.mainImageId
        descriptionId = builder.descriptionId
        buttonId = builder.buttonId
    }
}
