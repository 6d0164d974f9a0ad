/*
 * Holds the image, title and text for one intro page. It inflates them into a new page view on
 * each request.
 */
package online.fendetor.node.parkingapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.DrawableRes

import online.fendetor.App
import online.fendetor.R
import online.fendetor.findText

class IntroScreenDefinition(
    private val app : App,
    @DrawableRes private val img : Int,
    private val title : String,
    private val text : String
) {

    fun getIntroScreen(collection : ViewGroup) : View {
        // attachToRoot is false, so the collection only supplies layout parameters and the caller
        // must add the returned view itself.
        val v = LayoutInflater.from(app).inflate(R.layout.intro_screen_layout, collection, false) as ViewGroup
        val imageView: ImageView = v.findViewById(R.id.img)
        val titleTxt = v.findText( R.id.title)
        val textTxt = v.findText(R.id.text)
        imageView.setImageResource(img)
        titleTxt.text = title
        textTxt.text = text
        return v
    }
}
