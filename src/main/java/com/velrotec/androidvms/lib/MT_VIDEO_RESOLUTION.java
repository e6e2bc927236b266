/*
 * Lists the video resolutions known to the library, each paired with a numeric code, and maps a
 * width and height to the matching constant. Codes 1 to 45 run without gaps after UNKNOWN at 0,
 * and the last two constants jump to 254 and 255. Resolution checks the width first and then the
 * height, and returns UNKNOWN for any pair not listed.
 */
package com.velrotec.androidvms.lib;

/**
 * Every constant except UNKNOWN is produced by Resolution from exactly one width and height pair,
 * so a new constant also needs a matching branch there or it can never be returned.
 */
public enum MT_VIDEO_RESOLUTION {
    UNKNOWN(0)
    , _720X480  (1)  //<!-- NTSC     -->
    , _720X240  (2)
    , _352X480  (3)
    , _352X240  (4)
    , _720x576  (5)  //<!--  PAL     -->
    , _720x288  (6)
    , _352x576  (7)
    , _352x288  (8)
    , _640x480  (9)  //<!--  VGA     -->
    , _800x600  (10)  //<!-- SVGA   -->
    , _1024x768 (11)  //<!-- XGA    -->
    , _1280x960 (12)
    , _1280x1024(13)  //<!-- SXGA   -->
    , _1440x900 (14)  //<!-- WXGA+  -->
    , _1600x900 (15)  //<!-- WXGA++  -->
    , _1680x1050(16)  //<!-- WSXGA  -->
    , _1280x720 (17)  //<!-- 720p   -->
    , _1920x1080(18)  //<!-- 1080p  -->
    , _176x128  (19)
    , _176x144  (20)
    , _704x480  (21)
    , _704x240  (22)
    , _160x96   (23)
    , _704x576  (24)  //<!-- PAL 4c-->
    , _704x288  (25)
    , _720x540  (26)
    , _720x270  (27)
    , _2048x1080(28)
    , _3840x2160(29)  //<!-- 4K-->
    , _4096x2160(30)  //<!-- 4K(DCI) -->
    , _5120x2160(31)
    , _5120x2880(32)
    , _5120x3200(33)
    , _320x240  (34)
    , _640x360  (35)
    , _768x432  (36)
    , _960x540  (37)
    , _1152x864 (38)
    , _1280x768 (39)
    , _1280x1028(40)
    , _1360x768 (41)
    , _1440x1080(42)
    , _1600x1200(43)
    , _2048x1536(44)
    , _2592x1944(45)
    , _80x60(254)
    , _160x120(255);



    /**
     * The code stored here is what getValue returns; it does not follow the constant's position in
     * the enum.
     */
    private int value;

    MT_VIDEO_RESOLUTION(int value) {
        this.value = value;
    }

    /**
     * Use this, not ordinal(), for the numeric code: the two agree from UNKNOWN through _2592x1944
     * (0 to 45), but _80x60 has ordinal 46 and code 254, and _160x120 has ordinal 47 and code 255.
     */
    public int getValue() {
        return value;
    }

    /**
     * Matching is exact on both numbers, and their order matters: Resolution(1280, 720) returns
     * _1280x720 (code 17), while Resolution(720, 1280) finds no 720-wide entry with height 1280
     * and returns UNKNOWN. Zero, negative or unlisted values also yield UNKNOWN.
     */
    public static MT_VIDEO_RESOLUTION Resolution(int width, int height)
    {
        // Each width branch tests only its own heights; if none matches, control leaves the whole
        // if-else chain and reaches the final UNKNOWN return instead of trying another width. For
        // example, 1280x800 enters the 1280 branch, matches none of its five heights and ends as
        // UNKNOWN.
        if(width == 5120) {
            if(height  == 2160)
                return MT_VIDEO_RESOLUTION._5120x2160;
            else if(height  == 2880)
                return MT_VIDEO_RESOLUTION._5120x2880;
            else if(height  == 3200)
                return MT_VIDEO_RESOLUTION._5120x3200;
        } else if(width == 4096) {
            if(height  == 2160)
                return MT_VIDEO_RESOLUTION._4096x2160;
        } else if(width == 3840) {
            if(height  == 2160)
                return MT_VIDEO_RESOLUTION._3840x2160;
        } else if(width == 2592) {
            if(height  == 1944)
                return MT_VIDEO_RESOLUTION._2592x1944;
        } else if(width == 2048) {
            if(height  == 1080)
                return MT_VIDEO_RESOLUTION._2048x1080;
            else if(height  == 1536)
                return MT_VIDEO_RESOLUTION._2048x1536;
        } else if(width == 1920) {
            if(height  == 1080)
                return MT_VIDEO_RESOLUTION._1920x1080;
        } else if(width == 1680) {
            if(height  == 1050)
                return MT_VIDEO_RESOLUTION._1680x1050;
        } else if(width == 1600) {
            if(height  == 900)
                return MT_VIDEO_RESOLUTION._1600x900;
            else if(height  == 1200)
                return MT_VIDEO_RESOLUTION._1600x1200;
        } else if(width == 1440) {
            if(height  == 1080)
                return MT_VIDEO_RESOLUTION._1440x1080;
            else if(height  == 900)
                return MT_VIDEO_RESOLUTION._1440x900;
        } else if(width == 1360) {
            if(height  == 768)
                return MT_VIDEO_RESOLUTION._1360x768;
        } else if(width == 1280) {
            if(height  == 1028)
                return MT_VIDEO_RESOLUTION._1280x1028;
            else if(height  == 1024)
                return MT_VIDEO_RESOLUTION._1280x1024;
            else if(height   == 960)
                return MT_VIDEO_RESOLUTION._1280x960;
            else if(height   == 720)
                return MT_VIDEO_RESOLUTION._1280x720;
            else if(height   == 768)
                return MT_VIDEO_RESOLUTION._1280x768;
        } else if(width == 1152) {
            if(height  == 864)
                return MT_VIDEO_RESOLUTION._1152x864;
        } else if(width == 1024) {
            if(height  == 768)
                return MT_VIDEO_RESOLUTION._1024x768;
        } else if(width == 960) {
            if(height  == 540)
                return MT_VIDEO_RESOLUTION._960x540;
        } else if(width == 800) {
            if(height  == 600)
                return MT_VIDEO_RESOLUTION._800x600;
        } else if(width == 768) {
            if(height  == 432)
                return MT_VIDEO_RESOLUTION._768x432;
        } else if(width == 720) {
            // The 720-wide constants for heights 480 and 240 are spelled with a capital X
            // (_720X480, _720X240), unlike the other 720-wide ones, so references must use that
            // exact spelling.
            if(height == 480)
                return MT_VIDEO_RESOLUTION._720X480;
            else if(height  == 240)
                return MT_VIDEO_RESOLUTION._720X240;
            else if(height  == 576)
                return MT_VIDEO_RESOLUTION._720x576;
            else if(height  == 288)
                return MT_VIDEO_RESOLUTION._720x288;
            else if(height  == 540)
                return MT_VIDEO_RESOLUTION._720x540;
            else if(height  == 270)
                return MT_VIDEO_RESOLUTION._720x270;
        } else if(width == 704) {
            if(height  == 480)
                return MT_VIDEO_RESOLUTION._704x480;
            else if(height  == 240)
                return MT_VIDEO_RESOLUTION._704x240;
            else if(height  == 576)
                return MT_VIDEO_RESOLUTION._704x576;
            else if(height  == 288)
                return MT_VIDEO_RESOLUTION._704x288;
        } else if(width == 640) {
            if(height  == 480)
                return MT_VIDEO_RESOLUTION._640x480;
            else if(height  == 360)
                return MT_VIDEO_RESOLUTION._640x360;
        } else if(width == 352) {
            if(height  == 480)
                return MT_VIDEO_RESOLUTION._352X480;
            else if(height  == 240)
                return MT_VIDEO_RESOLUTION._352X240;
            else if(height  == 576)
                return MT_VIDEO_RESOLUTION._352x576;
            else if(height  == 288)
                return MT_VIDEO_RESOLUTION._352x288;
        } else if(width == 320) {
            if(height  == 240)
                return MT_VIDEO_RESOLUTION._320x240;
        } else if(width == 176) {
            if(height  == 128)
                return MT_VIDEO_RESOLUTION._176x128;
            else if(height  == 144)
                return MT_VIDEO_RESOLUTION._176x144;
        } else if(width == 160) {
            // Width 160 covers two constants with unrelated codes: 160x96 is 23, while 160x120 is
            // 255.
            if(height  == 96)
                return MT_VIDEO_RESOLUTION._160x96;
            else if(height  == 120)
                return MT_VIDEO_RESOLUTION._160x120;
        } else if(width == 80) {
            if(height  == 60)
                return MT_VIDEO_RESOLUTION._80x60;
        }
        return MT_VIDEO_RESOLUTION.UNKNOWN;
    }
}
