/*
 * Groups the views of one answer choice so a caller can restyle it. setColors switches the text
 * box background, the number badge drawable and the badge text color between a green
 * correct-answer look and a neutral look.
 */
package ir.cyleto.samteacher

import android.content.Context
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ChoiceLayout(val choiceLay: LinearLayout, val choiceTextLay: LinearLayout, val choiceMath: WebView, val choice: TextView, val choiceNum: TextView, val choiceImage: ImageView) {
    fun setColors(context: Context, isAnswer: Boolean) {
        if (isAnswer) {
            choiceTextLay.setBackgroundResource(R.drawable.item_bg_green_border)
            choiceNum.setBackgroundResource(R.drawable.checked)
            choiceNum.setTextColor(context.resources.getColor(R.color.green))

        } else {
            choiceTextLay.setBackgroundResource(R.drawable.title_w_bg)
            choiceNum.setBackgroundResource(R.drawable.unchecked_null)
            choiceNum.setTextColor(context.resources.getColor(R.color.unSelectedColor))
        }
    }
}
