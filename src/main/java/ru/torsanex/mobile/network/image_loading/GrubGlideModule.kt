/*
 * Registers the app Glide module, enabling the generated GlideApp and GlideOptions.
 */
package ru.torsanex.mobile.network.image_loading

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class GrubGlideModule : AppGlideModule() {

}
