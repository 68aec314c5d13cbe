/*
 * Counts the replies to a request and, once the count reaches the expected number, asks the owning
 * NativeAdLoader to deliver its queued ads. Each loaded ad is wrapped in a NativeAdItem that
 * carries the owner's connector and sdkKey, plus extended info parsed from the JSON when the JSON
 * is present.
 */
package one.adconnection.sdk.internal

import org.json.JSONObject

/**
 * 实现 AdLoadCallback，统计返回次数，全部返回后交付广告。
 */
class NativeAdCallback(private val owner: NativeAdLoader) : AdLoadCallback {
    private var receivedCount = 0
    private var expectedCount = 0

    /**
     * An error clears the owner's loading flag at once and leaves both counters unchanged.
     */
    override fun onError(errorCode: Int) {
        owner.loading = false
        owner.resultListener?.onError(errorCode)
    }

    /**
     * 当广告加载成功时触发。
     *
     * @param jsonAD 包含广告数据的 JSON 对象。
     */
    override fun onAdLoaded(jsonAD: JSONObject?) {
        receivedCount++
        var extendedInfo: ExtendedInfo? = null
        if (jsonAD != null) {
            extendedInfo = NativeAdFetcher.getExtInfo(jsonAD)
        }
        val nativeAdItem = NativeAdItem()
        nativeAdItem.connector = owner.connector
        nativeAdItem.sdkKey = owner.sdkKey
        nativeAdItem.extendedInfo = extendedInfo
        owner.enqueueAd(nativeAdItem)
        if (receivedCount == expectedCount) {
            owner.triggerDeliver()
        }
    }

    override fun onRequestDone() {
        receivedCount++
        if (receivedCount == expectedCount) {
            owner.triggerDeliver()
        }
    }

    override fun setExpectedCount(count: Int) {
        expectedCount = count
    }
}
