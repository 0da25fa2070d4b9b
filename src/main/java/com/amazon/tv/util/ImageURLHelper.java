/*
 * Builds image-processing instruction strings and splices them into image URLs. URLs without a
 * usable file extension are left alone.
 */
package com.amazon.tv.util;

/**
 * Adds image-processing instructions to image URLs. An instruction is a run of tokens, each
 * ending in '_', placed as "._" + instruction just before the file extension, so
 * "http://host/a.jpg" becomes "http://host/a._SY300_.jpg".
 */
public class ImageURLHelper {

    private ImageURLHelper() {
    }

    /**
     * @param width  width of the box, in pixels
     * @param height height of the box, in pixels
     * @param crop   true to crop the image to the box, false to scale it to fit inside
     * @return the instruction that sizes an image to the box
     */
    public static String getDimensionInstruction(int width, int height, boolean crop) {
        // With 300 and 200, this gives "CR0,0,300,200_" when cropping and "SR300,200_" when
        // scaling.
        return (crop ? "CR0,0," : "SR") + width + "," + height + "_";
    }

    /**
     * @return the URL with an instruction that scales the image to the given height
     */
    public static String insertDimensionsForHeight(String url, int height) {
        return insertProcessingInstruction(url, "SY" + height + "_");
    }

    /**
     * @return the URL with the instruction before its file extension; a URL whose last path
     * segment has no extension is returned unchanged
     */
    public static String insertProcessingInstruction(String url, String instruction) {
        int dot = url.lastIndexOf('.');
        if (dot < 0 || dot < url.lastIndexOf('/')) {
            return url;
        }
        // The instruction goes between the base name and the dot, so the extension, dot included,
        // stays last.
        return url.substring(0, dot) + "._" + instruction + url.substring(dot);
    }
}
