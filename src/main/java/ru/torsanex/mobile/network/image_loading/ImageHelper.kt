/*
 * Declares the image-display operations that put a URL's image into an ImageView, each taking a
 * drawable resource as placeholder; the rounded variants take corner radii in dp.
 */
package ru.torsanex.mobile.network.image_loading

import android.widget.ImageView
import androidx.annotation.DrawableRes

interface ImageHelper {

  fun displayImage(url: String?, @DrawableRes placeholder: Int, imageView: ImageView)
  fun displayImageCircled(url: String?, @DrawableRes placeholder: Int, imageView: ImageView)
  fun displayImageRounded(url: String?, @DrawableRes placeholder: Int, imageView: ImageView, radius: Int)
  fun displayImageRounded(url: String?, @DrawableRes placeholder: Int, imageView: ImageView, radiusLeftTop: Int, radiusRigthTop: Int, radiusLeftBottom: Int, radiusRightBottom: Int)
  fun displayImageCenterCropped(url: String?, @DrawableRes placeholder: Int, imageView: ImageView)

}
