/*
 * Fills a read-only page with one video's poster, names, country, length, genres, description,
 * ratings and credits. The video arrives as a parcelable in the arguments, set by newInstance. It
 * is read lazily the first time updateUI runs, once the view exists. Both ratings are also
 * coloured by value when their text parses as a number.
 */
package ru.torsanex.mobile.fragment.video

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import ru.torsanex.mobile.R
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.image_loading.GlideImageHelper
import ru.torsanex.mobile.network.image_loading.ImageHelper
import ru.torsanex.mobile.pojo.VideoDetails
import ru.torsanex.mobile.utils.BundleIds.Companion.VIDEO_DATA
import ru.torsanex.mobile.utils.DateUtil

class VideoInfoFragment : SundukFragment() {

    companion object {

        fun newInstance(film: VideoDetails): VideoInfoFragment {
            return VideoInfoFragment().apply {
                arguments =  bundleOf(VIDEO_DATA to film)
            }
        }

    }


    /**
     * Throws on first access if the fragment was created without `VIDEO_DATA`, so it must be built
     * through newInstance.
     */
    val film by lazy { arguments!!.getParcelable<VideoDetails>(VIDEO_DATA)!! }
    /**
     * Built from `context!!` on first use, so it must first be touched while the fragment is
     * attached.
     */
    val glide: ImageHelper by lazy { GlideImageHelper(context!!) }
    override fun getLayoutId(): Int = R.layout.fragment_video_info

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateUI()
    }

    private fun updateUI() {
        glide.displayImageRounded(
            film.poster_url,
            R.drawable.sunduk_placeholder_gray,
            requireView().findViewById<ImageView>(R.id.ivPoster),
            4
        )
        // For example, an original name of "Heat" with year 1995 gives "Heat (1995)".
        requireView().findViewById<TextView>(R.id.tvNameOrig).text = "${film.name_orig} (${film.year})"
        requireView().findViewById<TextView>(R.id.tvCountry).text = "${film.country}, ${DateUtil.getDuration(film.lenght)}"
        // Genres sharing an id are shown once, keeping the first occurrence, then joined with ",
        // ".
        requireView().findViewById<TextView>(R.id.tvGenre).text = film.genres
            .distinctBy { it.id }
            .joinToString(", ") { it.name }
        requireView().findViewById<TextView>(R.id.tvDescription).text = film.description
        requireView().findViewById<TextView>(R.id.tvImdb).text = film.rate_imdb
        requireView().findViewById<TextView>(R.id.tvKinopoisk).text = film.rate_kinopoisk
        requireView().findViewById<TextView>(R.id.tvActors).text = film.actors
        requireView().findViewById<TextView>(R.id.tvDirectors).text = film.director
        requireView().findViewById<TextView>(R.id.tvStudio).text = film.studio

        // A rating that does not parse as a number, such as an empty string, keeps the layout's
        // default colour.
        film.rate_imdb.toDoubleOrNull()?.let {
            setRateTextColor(requireView().findViewById(R.id.tvImdb), it)
        }

        film.rate_kinopoisk.toDoubleOrNull()?.let {
            setRateTextColor(requireView().findViewById(R.id.tvKinopoisk), it)
        }
    }

    /**
     * A rating of 7.5 gives green, 5.0 gives scarlet and 6.2 gives brown. If the fragment is
     * detached and `context` is null, the colour is left unchanged.
     */
    private fun setRateTextColor(tv: TextView, rate: Double) {
        context?.apply {
            when {
                rate >= 7 -> tv.setTextColor(ContextCompat.getColor(this, R.color.weird_green))
                rate <= 5 -> tv.setTextColor(ContextCompat.getColor(this, R.color.scarlet))
                else -> tv.setTextColor(ContextCompat.getColor(this, R.color.geyish_brown_60))
            }
        }
    }

}
