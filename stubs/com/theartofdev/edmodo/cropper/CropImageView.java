/*
 * Stand-in for the Android-Image-Cropper view class, which no registry serves. Only its crop
 * shape enum is used; the stand-in has no cropping view.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    private CropImageView() {
    }

    public enum CropShape {
        RECTANGLE
    }
}
