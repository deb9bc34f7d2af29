/*
 * Implements ImageHelper by loading a URL into an ImageView through Glide, showing the placeholder
 * drawable until the image arrives. A single Glide request manager, built from the constructor
 * context, serves every call. The rounded variants chain a center crop with rounded-corner
 * transformations, converting radii from dp to pixels with the device's display metrics first.
 */
package ru.torsanex.mobile.network.image_loading

import android.content.Context
import android.util.TypedValue
import android.widget.ImageView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class GlideImageHelper(private val context: Context) : ImageHelper {

  /**
   * Built once, so every request from this helper is bound to the lifecycle Glide resolves for the
   * constructor context.
   */
  private val glide = GlideApp.with(context)

  override fun displayImage(url: String?, placeholder: Int, imageView: ImageView) {
    glide.load(url).placeholder(placeholder).into(imageView)
  }

  override fun displayImageCircled(url: String?, placeholder: Int, imageView: ImageView) {
    glide.load(url).placeholder(placeholder).circleCrop().into(imageView)
  }

  override fun displayImageRounded(url: String?, placeholder: Int, imageView: ImageView, radius: Int) {
    // Center crop runs first, so the corners are cut from the already cropped bitmap. A radius of
    // 8 dp on a density-2.0 screen becomes 16 px, with any fraction dropped by toInt(), and the
    // margin is 0.
    val transformation = MultiTransformation(
      CenterCrop(), RoundedCornersTransformation(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius.toFloat(), context.resources.displayMetrics).toInt(), 0, RoundedCornersTransformation.CornerType.ALL
      )
    )

    glide.load(url).placeholder(placeholder).apply(GlideOptions.bitmapTransform(transformation)).into(imageView)
  }

  override fun displayImageRounded(url: String?, placeholder: Int, imageView: ImageView, radiusLeftTop: Int, radiusRigthTop: Int, radiusLeftBottom: Int, radiusRightBottom: Int) {
    // Four single-corner transformations follow the crop, each converting its own dp radius, so
    // every corner can have a different curvature.
    val transformation = MultiTransformation(
      CenterCrop(),
      RoundedCornersTransformation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusLeftTop.toFloat(), context.resources.displayMetrics).toInt(), 0, RoundedCornersTransformation.CornerType.TOP_LEFT),
      RoundedCornersTransformation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusRigthTop.toFloat(), context.resources.displayMetrics).toInt(), 0, RoundedCornersTransformation.CornerType.TOP_RIGHT),
      RoundedCornersTransformation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusLeftBottom.toFloat(), context.resources.displayMetrics).toInt(), 0, RoundedCornersTransformation.CornerType.BOTTOM_LEFT),
      RoundedCornersTransformation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusRightBottom.toFloat(), context.resources.displayMetrics).toInt(), 0, RoundedCornersTransformation.CornerType.BOTTOM_RIGHT)
    )

    glide.load(url).placeholder(placeholder).apply(GlideOptions.bitmapTransform(transformation)).into(imageView)
  }

  override fun displayImageCenterCropped(url: String?, placeholder: Int, imageView: ImageView) {
    glide.load(url).placeholder(placeholder).centerCrop().into(imageView)
  }

}
