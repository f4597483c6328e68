/*
 * Holds named int constants whose names describe colors, with no methods or state. Every field is
 * a public static final int set from a literal, so each one is a compile-time constant that Java
 * copies into any class that reads it. A changed value here only takes effect in those classes
 * after they are recompiled as well.
 */
package c4;

/**
 * Declared final and holding only static fields, so members are read as ColorRes.name and an
 * instance would carry nothing.
 */
public final class ColorRes {
    /**
     * Values rise in declaration order but are not contiguous: 2131099649 is followed by
     * 2131099652. Adding an offset to one constant therefore does not reliably give the next one.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
    public static final int abc_background_cache_hint_selector_material_light = 2131099649;
    public static final int abc_color_highlight_material = 2131099652;
    public static final int abc_primary_text_disable_only_material_dark = 2131099657;
    public static final int abc_primary_text_disable_only_material_light = 2131099658;
    public static final int abc_primary_text_material_dark = 2131099659;
    public static final int abc_primary_text_material_light = 2131099660;
    public static final int abc_search_url_text = 2131099661;
    public static final int abc_search_url_text_normal = 2131099662;
    public static final int abc_search_url_text_pressed = 2131099663;
    public static final int abc_search_url_text_selected = 2131099664;
    public static final int abc_secondary_text_material_dark = 2131099665;
    public static final int abc_secondary_text_material_light = 2131099666;
    /**
     * Most names come in _dark and _light pairs whose values differ by one, with the dark variant
     * first, e.g. accent_material_dark 2131099673 and accent_material_light 2131099674.
     */
    public static final int accent_material_dark = 2131099673;
    public static final int accent_material_light = 2131099674;
    public static final int background_floating_material_dark = 2131099677;
    public static final int background_floating_material_light = 2131099678;
    public static final int background_material_dark = 2131099679;
    public static final int background_material_light = 2131099680;
    public static final int bright_foreground_disabled_material_dark = 2131099681;
    public static final int bright_foreground_disabled_material_light = 2131099682;
    public static final int bright_foreground_inverse_material_dark = 2131099683;
    public static final int bright_foreground_inverse_material_light = 2131099684;
    public static final int bright_foreground_material_dark = 2131099685;
    public static final int bright_foreground_material_light = 2131099686;
    public static final int button_material_dark = 2131099691;
    public static final int button_material_light = 2131099692;
    /**
     * The def_ entries, the search URL text states and the material_ palette are unpaired, with
     * one constant per name.
     */
    public static final int def_pointer_color = 2131099866;
    public static final int def_reached_color = 2131099867;
    public static final int def_wheel_color = 2131099868;
    public static final int dim_foreground_disabled_material_dark = 2131099882;
    public static final int dim_foreground_disabled_material_light = 2131099883;
    public static final int dim_foreground_material_dark = 2131099884;
    public static final int dim_foreground_material_light = 2131099885;
    public static final int foreground_material_dark = 2131099897;
    public static final int foreground_material_light = 2131099898;
    public static final int highlighted_text_material_dark = 2131099899;
    public static final int highlighted_text_material_light = 2131099900;
    /**
     * The palette follows the names' text order, not shade number: grey_50 comes after grey_300 in
     * both position and value (2131099908 vs 2131099907).
     */
    public static final int material_blue_grey_800 = 2131099901;
    public static final int material_blue_grey_900 = 2131099902;
    public static final int material_blue_grey_950 = 2131099903;
    public static final int material_deep_teal_200 = 2131099904;
    public static final int material_deep_teal_500 = 2131099905;
    public static final int material_grey_100 = 2131099906;
    public static final int material_grey_300 = 2131099907;
    public static final int material_grey_50 = 2131099908;
    public static final int material_grey_600 = 2131099909;
    public static final int material_grey_800 = 2131099910;
    public static final int material_grey_850 = 2131099911;
    public static final int material_grey_900 = 2131099912;
    public static final int primary_dark_material_dark = 2131099942;
    public static final int primary_dark_material_light = 2131099943;
    public static final int primary_material_dark = 2131099944;
    public static final int primary_material_light = 2131099945;
    public static final int primary_text_default_material_dark = 2131099946;
    public static final int primary_text_default_material_light = 2131099947;
    public static final int primary_text_disabled_material_dark = 2131099948;
    public static final int primary_text_disabled_material_light = 2131099949;
    public static final int ripple_material_dark = 2131099950;
    public static final int ripple_material_light = 2131099951;
    public static final int secondary_text_default_material_dark = 2131099952;
    public static final int secondary_text_default_material_light = 2131099953;
    public static final int secondary_text_disabled_material_dark = 2131099954;
    public static final int secondary_text_disabled_material_light = 2131099955;
    public static final int switch_thumb_disabled_material_dark = 2131099956;
    public static final int switch_thumb_disabled_material_light = 2131099957;
    public static final int switch_thumb_material_dark = 2131099958;
    public static final int switch_thumb_material_light = 2131099959;
    public static final int switch_thumb_normal_material_dark = 2131099960;
    public static final int switch_thumb_normal_material_light = 2131099961;
}
