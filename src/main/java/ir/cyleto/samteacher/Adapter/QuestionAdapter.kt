/*
 * Shows a list of questions as cards and lets the user add or remove each one from the shared test
 * in selectedSamTest.questions. onCreateViewHolder inflates a card and onBindViewHolder passes the
 * question and listener to QuestionHolder.bindQuestion, which does all the filling. Each bind
 * reads the global selectedSamTest and questionsList.selectedChain, so the cards reflect whatever
 * those hold at that moment. Formula questions are written as HTML files under TEMP_LOCATION and
 * shown in a WebView where MathJax renders them. Every click is forwarded to the listener as a
 * question id plus a view id.
 */
package ir.cyleto.samteacher.Adapter

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.GeneralItemClickListener
import ir.cyleto.samteacher.models.Question
import ir.cyleto.samteacher.models.TEMP_LOCATION
import ir.cyleto.samteacher.models.questionsList
import ir.cyleto.samteacher.models.selectedSamTest

import java.io.File
import java.io.FileWriter

/**
 * Selection state lives in selectedSamTest.questions rather than in the adapter, so it outlasts
 * recycled holders.
 */
class QuestionAdapter(private val questions: List<Question>, itemClickListener: GeneralItemClickListener) : RecyclerView.Adapter<QuestionAdapter.QuestionHolder>() {

    val clickListener: GeneralItemClickListener = itemClickListener

    override fun onBindViewHolder(holder: QuestionHolder, position: Int) {
        // RecyclerView only asks for positions below getItemCount, so indexing the list directly
        // stays in range.
        val question: Question = questions[position]
        holder.bindQuestion(question,clickListener)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionHolder {
        val inflatedView = parent.inflate(R.layout.question_item_layout, false)
        return QuestionHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    /**
     * The click listener set in init is replaced by the one bindQuestion puts on the root view, so
     * onClick here only runs before the first bind.
     */
    class QuestionHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView","CLICK")
        }

        fun bindQuestion(question: Question, listener: GeneralItemClickListener) {

            // Matching is by id, not by object identity. The var is captured by the toggle
            // listener below, so each bind's closure flips its own copy.
            var selected = selectedSamTest.questions.any { it.id==question.id }
            changeSelectBG(selected)
            val  levelMeter=view.findViewById(R.id.qi_levelMeter) as ImageView
            // Visibility is reset first because a recycled view may still be hidden from an
            // earlier bind with an unknown level.
            levelMeter.visibility=View.VISIBLE
            when(question.questionLevel){
                1-> view.findViewById<ImageView>(R.id.qi_levelMeter).setImageResource(R.drawable.level1)
                2->view.findViewById<ImageView>(R.id.qi_levelMeter).setImageResource(R.drawable.level2)
                3->view.findViewById<ImageView>(R.id.qi_levelMeter).setImageResource(R.drawable.level3)
                else->{
                    levelMeter.visibility=View.GONE
                }
            }
            // The dash-separated chain ids are used by position: "1-2-5-7" gives index 2 = 5 for
            // the second label and index 3 = 7 for the third. Indexes 0 and 1 are not read here.
            val questionChains= question.chains.split(Regex("-"))
                try {
                    // The first label always shows the currently selected chain's name, not one
                    // taken from this question's chain string.
                    view.findViewById<TextView>(R.id.qi_chain1).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.qi_chain1).text=questionsList.selectedChain.chainName
                }catch (e:Exception){
                    view.findViewById<TextView>(R.id.qi_chain1).visibility = View.GONE
                }

                // Any exception (too few parts, a non-numeric part, or no child with that id,
                // which makes !! throw) hides the label. For example, "1-2" has no index 2, so it
                // is hidden.
                try {
                    view.findViewById<TextView>(R.id.qi_chain2).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.qi_chain2).text=questionsList.selectedChain.childsList.findLast { it.id ==questionChains[2].toInt() }!!.chainName
                }catch (e:Exception){
                    view.findViewById<TextView>(R.id.qi_chain2).visibility = View.GONE
                }
            // Needs both index 2 and index 3 to resolve, one level under the other.
            try {
                view.findViewById<TextView>(R.id.qi_chain3).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.qi_chain3).text=questionsList.selectedChain.childsList.findLast { it.id ==questionChains[2].toInt() }!!.childsList.findLast{it.id==questionChains[3].toInt()}!!.chainName
            }catch (e:Exception){
                view.findViewById<TextView>(R.id.qi_chain3).visibility = View.GONE
            }

            // A backtick marks formula text. Each backtick becomes " $ ", matching the '$' inline
            // delimiters set in the MathJax config, so prepareFormula's own backtick replacement
            // finds none left.
            if (question.questionTitr.contains(Regex("`"))){


                view.findViewById<TextView>(R.id.qi_question).visibility=View.GONE
                view.findViewById<WebView>(R.id.qi_webView).visibility=View.VISIBLE
                // The file is named from the question id, so each question has its own HTML file,
                // rewritten on every bind.
                prepareFormula(view.findViewById<WebView>(R.id.qi_webView),"q"+question.id.toString(),question.questionTitr.replace(Regex("`")," \\$ "))

            }else {
                view.findViewById<WebView>(R.id.qi_webView).visibility=View.GONE
                view.findViewById<TextView>(R.id.qi_question).visibility=View.VISIBLE
                view.findViewById<TextView>(R.id.qi_question).text=question.questionTitr

            }
            view.findViewById<TextView>(R.id.qi_tag).text=question.questionTags
            // Padding is set again after changeSelectBG because setting a background drawable can
            // replace the view's padding. The values are in pixels.
            view.findViewById<LinearLayout>(R.id.qi_root).setPadding(20,20,20,20)
            // Toggling removes the last entry with this id, or appends this question, then
            // redraws. It reports the checkbox view's id so the caller can tell a selection change
            // from an open click.
            view.findViewById<ImageView>(R.id.qi_selected).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {

                    if (selected){
                        selected=false
                        selectedSamTest.questions.remove(selectedSamTest.questions.findLast { it.id==question.id })
                    }else{
                        selected=true
                        selectedSamTest.questions.add(question)
                    }
                    changeSelectBG(selected)
                    // Reapplied because changeSelectBG just swapped the background.
                    view.findViewById<LinearLayout>(R.id.qi_root).setPadding(20,20,20,20)
                    listener.onItemClick(question.id,view.findViewById<ImageView>(R.id.qi_selected).id)
                }
            })
            // The text, WebView and root all report the root view's id, so any of them counts as
            // the same click.
            view.findViewById<TextView>(R.id.qi_question).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    listener.onItemClick(question.id,view.id)
                }
            })
            view.findViewById<WebView>(R.id.qi_webView).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    listener.onItemClick(question.id,view.id)
                }
            })
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    listener.onItemClick(question.id,view.id)
                }
            })
        }
        /**
         * The checkbox icon and the card background always change together, so one flag drives
         * both.
         */
        fun changeSelectBG(selected:Boolean){
            if (selected) {
                view.findViewById<ImageView>(R.id.qi_selected).setImageResource(R.drawable.checked)
                view.findViewById<LinearLayout>(R.id.qi_root)
                    .setBackgroundResource(R.drawable.item_selected_bg)
            }else{
                view.findViewById<ImageView>(R.id.qi_selected).setImageResource(R.drawable.unchecked_null)
                view.findViewById<LinearLayout>(R.id.qi_root)
                    .setBackgroundResource(R.drawable.item_u_border_null_bg)
            }
        }

        private fun prepareFormula(webView: WebView, name:String, formula:String){
            val formulaChanged = formula.replace(Regex("`")," \\$ ")
            // Indexed by digit value: '3' becomes numbers[3]. The loop applies this to every
            // digit, including digits inside TeX commands.
            val numbers= arrayListOf('۰','۱','۲','۳','۴','۵','۶','۷','۸','۹')
            var formulaPersianNumbers=""

            // replace ASCII digits with Persian digits
            for (char in formulaChanged){
                if (char in '0'..'9') formulaPersianNumbers+=numbers[char.toString().toInt()]
                else formulaPersianNumbers+=char
            }

            // FileWriter truncates an existing file of the same name and uses the platform
            // charset, which is UTF-8 on Android, matching the meta tag.
            val htmlFile = File(TEMP_LOCATION + "/$name.html")
            val writer = FileWriter(htmlFile)

            // htmlEncode escapes markup characters but keeps '$', so MathJax still finds the
            // delimiters. processEscapes lets \$ stand for a literal dollar sign. The MathJax
            // script is fetched over the network, so formulas render only once it loads.
            writer.append("" +
                    "<!DOCTYPE html>\n" +
                    "<html dir=\"rtl\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
                    "<head>\n" +
                    "<title>MathJax TeX Test Page</title>\n" +
                    "<style>\n" +
                    " @font-face {\n" +
                    "  font-family: myfont;\n" +
                    "  src: url(\"file:///android_asset/iransans.ttf\");\n" +
                    "}div {\n" +
                    "  font-family: myfont;\n" +
                    "}\n" +
                    ".math {\n" +
                    "  font-family: myfont;\n" +
                    "}\n" +
                    "</style><script type=\"text/x-mathjax-config\">\n" +
                    "    MathJax.Hub.Config({\n" +
                    "        \"extensions\" : ['fast-preview.js'],\n" +
                    "        \"messageStyle\" : 'none',\n" +
                    "        \"fast-preview\": {\n" +
                    "          disabled: false\n" +
                    "        },\n" +
                    "   \"HTML-CSS\": {\n" +
                    "       undefinedFamily: \"myfont\",\n" +
                    "             mtextFontInherit: true },\n" +
                    "        \"tex2jax\": {preview: ['[فرمول]'],\n" +
                    "          inlineMath: [ ['$','$'] ],\n" +
                    "          displayMath: [ ['$$','$$'] ],\n" +
                    "          processEscapes: true\n" +
                    "        }\n" +
                    "    });\n" +
                    "    </script></script>\n" +
                    "<script type=\"text/javascript\" async\n" +
                    "src=\"https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.1/MathJax.js?config=TeX-AMS_HTML-full&locale=fa\">\n" +
                    "</script>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    " ${TextUtils.htmlEncode(formulaPersianNumbers)}\n" +
                    "</body>\n" +
                    "</html>\n" +
                    "")
            // The file must be fully flushed and closed before the WebView reads it.
            writer.flush()
            writer.close()

            // MathJax is JavaScript, so without this the page would show the raw TeX text.
            webView.settings.javaScriptEnabled = true
            webView.loadUrl("file:///"+ TEMP_LOCATION + "/$name.html")

        }

        companion object {
            private val Grad = "GRAD"
        }
    }
}
