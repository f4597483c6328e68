/*
 * Holds fixed lookup tables that the rest of the app reads: colour resource ids, the storage
 * permissions to request on the running Android version, and the sticker drawables grouped by
 * category and tab. The sticker art is a three-level array (category, then tab, then that tab's
 * drawables). getStickers is the only way to read it, and it turns any index outside the tables
 * into an empty result instead of an exception.
 */
package com.telrania.princessy.utils

import android.Manifest
import android.os.Build
import com.telrania.princessy.R

// Static resource lists: text colours, storage permissions and the dress-up sticker art.
object AppResources {

    /**
     * These are resource ids, not colour values, mixing app colours with framework holo colours; a
     * reader must resolve each one, for example with ContextCompat.getColor, before drawing.
     */
    val mColorArray = intArrayOf(
        R.color.colorwhite, R.color.color_black, R.color.colorPrimary, R.color.colorPrimaryDark,
        android.R.color.holo_red_light, android.R.color.holo_orange_light,
        android.R.color.holo_green_light, android.R.color.holo_blue_light,
        android.R.color.holo_purple, R.color.colorHair01, R.color.colorHair05, R.color.colorHair010
    )

    /**
     * As a getter, the version check runs on every read; from Android 13 (TIRAMISU) on, image
     * access is asked for through READ_MEDIA_IMAGES alone, since the older storage permissions do
     * not grant it there.
     */
    val PERMISSIONS_STORAGE: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

    // Suits: Face Style, Free Style, Neck Style
    private val mSuits = arrayOf(
        intArrayOf(R.drawable.image_suit_face_01, R.drawable.image_suit_face_02),
        intArrayOf(R.drawable.image_suit_free_01, R.drawable.image_suit_free_02),
        intArrayOf(R.drawable.image_suit_neck_01, R.drawable.image_suit_neck_02)
    )

    // Angel: Feather, Wand, Wing
    private val mAngels = arrayOf(
        intArrayOf(R.drawable.image_angel_feather_01, R.drawable.image_angel_feather_02),
        intArrayOf(R.drawable.image_angel_wand_01, R.drawable.image_angel_wand_02),
        intArrayOf(R.drawable.image_angel_wing_01, R.drawable.image_angel_wing_02)
    )

    // Crowns: Diamond, Metalic, Floral
    private val mCrowns = arrayOf(
        intArrayOf(R.drawable.image_crown_diamond_01, R.drawable.image_crown_diamond_02),
        intArrayOf(R.drawable.image_crown_metalic_01, R.drawable.image_crown_metalic_02),
        intArrayOf(R.drawable.image_crown_floral_01, R.drawable.image_crown_floral_02)
    )

    // Hairs: Long, Short, Curly
    private val mHairs = arrayOf(
        intArrayOf(R.drawable.image_hair_long_01, R.drawable.image_hair_long_02),
        intArrayOf(R.drawable.image_hair_short_01, R.drawable.image_hair_short_02),
        intArrayOf(R.drawable.image_hair_curly_01, R.drawable.image_hair_curly_02)
    )

    // Styles: Sunglass, Chains, Ear Hangings, Eyes, Glitters
    private val mStyles = arrayOf(
        intArrayOf(R.drawable.image_style_sunglass_01, R.drawable.image_style_sunglass_02),
        intArrayOf(R.drawable.image_style_chain_01, R.drawable.image_style_chain_02),
        intArrayOf(R.drawable.image_style_earring_01, R.drawable.image_style_earring_02),
        intArrayOf(R.drawable.image_style_eyes_01, R.drawable.image_style_eyes_02),
        intArrayOf(R.drawable.image_style_glitter_01, R.drawable.image_style_glitter_02)
    )

    /**
     * The order here fixes the category numbers: 0 suits, 1 angels, 2 crowns, 3 hairs, 4 styles.
     * Styles has five tabs and the others three, each with two drawables, so getStickers(4, 4)
     * gives the glitter pair and getStickers(0, 3) gives an empty array.
     */
    private val mStickers = arrayOf(mSuits, mAngels, mCrowns, mHairs, mStyles)

    // Category 0 suits .. 4 styles (as in PrincessPagerAdapter); an unknown pair gives an empty array.
    fun getStickers(categoryPos: Int, tabPos: Int): IntArray =
        mStickers.getOrNull(categoryPos)?.getOrNull(tabPos) ?: IntArray(0)
}
