/*
 * Maps layout settings, given as imm.cms enums and integer codes, onto Android display values:
 * Gravity flags, Typeface styles and faces, animation resource ids, marquee effect codes and clock
 * format patterns. It also fills placeholders in web page URLs with the client id and server IP
 * held by the MessageHandlerProxy singleton. It chooses a web view background color from a query
 * parameter. Every method is static and depends only on the lookup tables and that singleton, so
 * the methods can be called in any order.
 */
package com.telvolia.iServices.PSClient.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.UrlQuerySanitizer;
import android.view.Gravity;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;

import imm.cms.enums.EnumAlignType;
import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumTextStyle;

import java.util.Calendar;
import java.util.Locale;

public class Specification {
    private static final MLog Log = new MLog(true);
    private static final String TAG = Specification.class.getSimpleName();

    // String to represent server's ip for html page.
    private static final String URL_REDIRECT_SIP = "%SERVER_IP%";

    // String to represent using client id for html page.
    private static final String URL_REDIRECT_CID = "%CLIENT_ID%";

    // The parameter name of html page to indicate the web view background is transparent or white.
    private static final String URL_TRANSPARENT_BACKGROUND = "imm_client_transparent_background";

    // For label gravity.
    private static final int[] LABEL_GRAVITY = {
        Gravity.CENTER,
        Gravity.BOTTOM,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
        Gravity.BOTTOM | Gravity.RIGHT,
        Gravity.CENTER_VERTICAL,
        Gravity.CENTER,
        Gravity.RIGHT | Gravity.CENTER_VERTICAL,
        Gravity.TOP,
        Gravity.CENTER_HORIZONTAL,
        Gravity.RIGHT
    };

    /**
     * Index 0 is the fallback for any alignment not listed, and index 5 holds the same CENTER
     * value, so CENTER and unknown types both center the label. BOTTOM_LEFT and TOP_LEFT carry
     * only a vertical bit. A null type throws NullPointerException at the switch.
     */
    public static int getLabelGravity(EnumAlignType type) {
        switch (type) {
            case BOTTOM_LEFT:
                return LABEL_GRAVITY[1];
            case BOTTOM_CENTER:
                return LABEL_GRAVITY[2];
            case BOTTOM_RIGHT:
                return LABEL_GRAVITY[3];
            case CENTER_LEFT:
                return LABEL_GRAVITY[4];
            case CENTER:
                return LABEL_GRAVITY[5];
            case CENTER_RIGHT:
                return LABEL_GRAVITY[6];
            case TOP_LEFT:
                return LABEL_GRAVITY[7];
            case TOP_CENTER:
                return LABEL_GRAVITY[8];
            case TOP_RIGHT:
                return LABEL_GRAVITY[9];
            default:
                return LABEL_GRAVITY[0];
        }
    }

    // For label text style.
    private static final int[] LABEL_STYLE = {
        Typeface.NORMAL,
        Typeface.BOLD,
        Typeface.ITALIC,
        Typeface.BOLD_ITALIC
    };

    /**
     * Any style not listed falls back to Typeface.NORMAL.
     */
    public static int getLabelStyle(EnumTextStyle style) {
        switch (style) {
            case BOLD:
                return LABEL_STYLE[1];
            case ITALIC:
                return LABEL_STYLE[2];
            case ITALIC_BOLD:
                return LABEL_STYLE[3];
            default:
                return LABEL_STYLE[0];
        }
    }

    /**
     * Resolves a family name to a font file path through MessageHandlerProxy and loads it. Each
     * failure yields Typeface.DEFAULT: no typeface resources at all, a null or empty family, an
     * unknown family, or an exception while loading.
     */
    public static Typeface getLabelTypeface(String family) {
        // Checked before the family, so a device without bundled faces skips the lookup.
        if (!MessageHandlerProxy.getInstance().hasResTypeface()) {
            Log.w(TAG, "getLabelTypeface(): No resource of typeface!");
            return Typeface.DEFAULT;
        }

        Typeface typeface = Typeface.DEFAULT;

        if (family == null || family.isEmpty()) {
            Log.w(TAG, "getLabelTypeface(): Empty family!");
            return typeface;
        }

        // Typeface.createFromFile throws at runtime on a missing or unreadable file; catching here
        // keeps the DEFAULT set above.
        try {
            String path = MessageHandlerProxy.getInstance().findResTypeface(family);
            if (path != null && !path.isEmpty())
                typeface = Typeface.createFromFile(path);
            else
                Log.w(TAG, "getLabelTypeface(): Unknown family! " + family);
        } catch (Exception e) {
            Log.w(TAG, "getLabelTypeface(): " + family + ", " + e);
        }

        return typeface;
    }

    public static float getLabelScaleHDMI1(int displayWidth, int displayHeight) {
        return 0.6f;
    }

    /**
     * Landscape (width greater than height) gives 1.2, portrait or square gives 1.1; for example
     * 1920 by 1080 gives 1.2.
     */
    public static float getLabelScaleHDMI2(int displayWidth, int displayHeight) {
        return displayWidth > displayHeight ? 1.2f : 1.1f;
    }

    /**
     * Pairs case for case with geImgSwitcherAnimOut: for RIGHT_LEFT the new image uses
     * image_switcher_right_in while the old one uses image_switcher_left_out. Types not listed use
     * the default pair.
     */
    public static int geImgSwitcherAnimIn(EnumMediaEffectType type) {
        switch (type) {
            case RIGHT_LEFT:
                return R.anim.image_switcher_right_in;
            case LEFT_RIGHT:
                return R.anim.image_switcher_left_in;
            case TOP_BOTTOM:
                return R.anim.image_switcher_bottom_in;
            case BOTTOM_UP:
                return R.anim.image_switcher_top_in;
            case FADE_IN:
                return R.anim.image_switcher_fade_in;
            default:
                return R.anim.image_switcher_default_in;
        }
    }

    public static int geImgSwitcherAnimOut(EnumMediaEffectType type) {
        switch (type) {
            case RIGHT_LEFT:
                return R.anim.image_switcher_left_out;
            case LEFT_RIGHT:
                return R.anim.image_switcher_right_out;
            case TOP_BOTTOM:
                return R.anim.image_switcher_top_out;
            case BOTTOM_UP:
                return R.anim.image_switcher_bottom_out;
            case FADE_IN:
                return R.anim.image_switcher_fade_out;
            default:
                return R.anim.image_switcher_default_out;
        }
    }

    /**
     * Only TOP_BOTTOM gives the vertical pair (bottom in, top out, with getMarqueeAnimOut); every
     * other type enters from the right and leaves to the left.
     */
    public static int getMarqueeAnimIn(EnumMediaEffectType type) {
        switch (type) {
            case TOP_BOTTOM:
                return R.anim.marquee_view_bottom_in;
            default:
                return R.anim.marquee_view_right_in;
        }
    }

    public static int getMarqueeAnimOut(EnumMediaEffectType type) {
        switch (type) {
            case TOP_BOTTOM:
                return R.anim.marquee_view_top_out;
            default:
                return R.anim.marquee_view_left_out;
        }
    }

    /**
     * Anything not listed shares code 1 with RIGHT_LEFT.
     */
    public static int getMarqueeTextViewEffect(EnumMediaEffectType type) {
        switch (type) {
            case RIGHT_LEFT:
                return 1;
            case LEFT_RIGHT:
                return 2;
            case TOP_BOTTOM:
                return 3;
            case BOTTOM_UP:
                return 4;
            default:
                return 1;
        }
    }

    // For clock texts.
    private static final String[] TEXT_CLOCK_DATE = {
        "",
        "yyyy/MM/dd",
        "MM/dd/yyyy"
    };

    private static final String[] TEXT_CLOCK_TIME = {
        "",
        "HH:mm:ss",
        "HH:mm",
    };

    /**
     * Each chosen part is followed by a space, and a code outside the handled values leaves that
     * part out. Codes 1, 4, 2 on a Monday give "yyyy/MM/dd 'Mon' HH:mm " with a trailing space;
     * codes 0, 0, 0 give an empty string.
     */
    public static CharSequence getTextClockFormat(int dateFormat, int dayOfWeekFormat, int timeFormat) {
        StringBuffer format = new StringBuffer();

        if (dateFormat == 1)
            format.append(TEXT_CLOCK_DATE[1] + " ");
        else if (dateFormat == 2)
            format.append(TEXT_CLOCK_DATE[2] + " ");
        else
            format.append(TEXT_CLOCK_DATE[0]);

        // The weekday name is looked up now and quoted so the pattern prints it as literal text.
        // It stays fixed at the day of this call until the format is rebuilt.
        if (dayOfWeekFormat == 1)
            format.append("'" + getDayOfWeek(Locale.getDefault(), Calendar.LONG) + "' ");
        else if (dayOfWeekFormat == 2)
            format.append("'" + getDayOfWeek(Locale.getDefault(), Calendar.SHORT) + "' ");
        else if (dayOfWeekFormat == 3)
            format.append("'" + getDayOfWeek(Locale.ENGLISH, Calendar.LONG) + "' ");
        else if (dayOfWeekFormat == 4)
            format.append("'" + getDayOfWeek(Locale.ENGLISH, Calendar.SHORT) + "' ");

        if (timeFormat == 1)
            format.append(TEXT_CLOCK_TIME[1] + " ");
        else if (timeFormat == 2)
            format.append(TEXT_CLOCK_TIME[2] + " ");
        else
            format.append(TEXT_CLOCK_TIME[0]);

        return format.toString();
    }

    /**
     * Names the current day in the given locale and Calendar style, using the default time zone.
     */
    private static String getDayOfWeek(Locale locale, int style) {
        return Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, style, locale);
    }

    /**
     * String.replace substitutes every occurrence of each placeholder. A null URL comes back as
     * null.
     */
    public static String getRedirectUrl(String url) {
        if (url == null)
            return null;

        return url.replace(URL_REDIRECT_CID, MessageHandlerProxy.getInstance().getUsedClientID())
            .replace(URL_REDIRECT_SIP, MessageHandlerProxy.getInstance().getServerIP());
    }

    public static int getWebViewBackgroundColor(String url) {
        return isTransparentBackgroundURL(url) ? Color.TRANSPARENT : Color.WHITE;
    }

    /**
     * Unregistered parameters are allowed because none is registered. Only the exact lowercase
     * value true counts, so TRUE, 1 or a missing parameter all mean white.
     */
    public static boolean isTransparentBackgroundURL(String url) {
        UrlQuerySanitizer uqs = new UrlQuerySanitizer();
        uqs.setAllowUnregisteredParamaters(true);
        uqs.parseUrl(url);

        String value = uqs.getValue(URL_TRANSPARENT_BACKGROUND);

        return value != null && value.equals("true");
    }
}
