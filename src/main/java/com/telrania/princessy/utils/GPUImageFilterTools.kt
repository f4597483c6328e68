/*
 * Turns a filter choice into a ready GPUImage filter. The enum ties each choice to a curve file
 * name in the app's assets, and createFilterForType reads that file into a new tone-curve filter
 * on every call.
 */
package com.telrania.princessy.utils

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter

// Builds the effect filters: each FilterType is a tone curve read from its .acv file in assets.
object GPUImageFilterTools {

    /**
     * Each assetName must match a file in assets exactly, or opening it throws.
     */
    enum class FilterType(val assetName: String) {
        ACV_AIMEI("aimei.acv"), ACV_DANHUANG("danhuang.acv"), ACV_DANLAN("danlan.acv"),
        ACV_FUGU("fugu.acv"), ACV_GAOLENG("gaoleng.acv"), ACV_HUAIJIU("huaijiu.acv"),
        ACV_JIAOPIAN("jiaopian.acv"), ACV_KEAI("keai.acv"), ACV_LOMO("lomo.acv"),
        ACV_MORENJIAQIANG("morenjiaqiang.acv"), ACV_NUANXIN("nuanxin.acv"), ACV_QINGXIN("qingxin.acv"),
        ACV_RIXI("rixi.acv"), ACV_WENNUAN("wennuan.acv"), ACV_CURVES01("curves01.acv"),
        ACV_CURVES02("curves02.acv"), ACV_CURVES03("curves03.acv"), ACV_AQUA("aqua.acv"),
        ACV_ARROW("arrow.acv"), ACV_BERRY("berry.acv"), ACV_GREEN("green.acv"), ACV_MIXED("mixed.acv"),
        ACV_YELLOW("yellow.acv"), ACV_ZEEBRA("zeebra.acv")
    }

    fun createFilterForType(context: Context, type: FilterType): GPUImageFilter {
        val filter = GPUImageToneCurveFilter()
        // use closes the asset stream even when parsing throws; a missing file throws from open,
        // so no filter is returned.
        context.assets.open(type.assetName).use { filter.setFromCurveFileInputStream(it) }
        return filter
    }
}
