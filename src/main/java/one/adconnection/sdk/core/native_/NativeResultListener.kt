package one.adconnection.sdk.core.native_

import one.adconnection.sdk.NativeAdView

/**
 * 原生广告结果回调接口
 *
 * 这个接口定义了原生广告加载过程中需要处理的回调方法。
 * 开发者需要实现这个接口来处理广告加载成功或失败的情况。
 *
 * 使用示例：
 * ```
 * object : NativeResultListener {
 *     override fun onReceiveAd(nativeView: NativeAdView) {
 *         // 处理广告加载成功
 *         adContainer.addView(nativeView)
 *     }
 *     override fun onError(errorCode: Int) {
 *         // 处理广告加载错误
 *         Log.e("AD", "广告加载错误: $errorCode")
 *     }
 * }
 * ```
 */
interface NativeResultListener {
    /**
     * 当成功接收到广告时触发的回调方法。
     *
     * @param nativeView 已加载的广告视图。
     */
    fun onReceiveAd(nativeView: NativeAdView)
    /**
     * 广告加载过程中发生错误时触发的回调方法。
     *
     * @param errorCode 错误码，用于标识具体的错误类型。
     *
     * 常见错误码说明：
     * - 0: 广告请求地址为空或配置校验失败
     * - 100: 发起广告请求时出现异常
     * - 200: 没有可交付的广告
     * - 500: 广告视图创建失败
     */
    fun onError(errorCode: Int)
}
