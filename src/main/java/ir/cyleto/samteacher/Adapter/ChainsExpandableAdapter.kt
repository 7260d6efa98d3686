/*
 * Backs an expandable list of selectable chains. Each group is an Int id from the title list, and
 * its children are the Chain list stored under that id in a sorted map. Group rows take their name
 * and checked state from the matching entry in the shared questionsList.selectedChain.childsList,
 * while child rows use the Chain objects from the map. Checking a group pushes its state down to
 * that shared entry's children, and checking a child recomputes the shared parent's state from its
 * children. Both paths then call notifyDataSetChanged so every row is redrawn from the updated
 * flags.
 */
package ir.cyleto.samteacher.Adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Chain
import ir.cyleto.samteacher.models.questionsList

import java.util.SortedMap

class ChainsExpandableAdapter(
    _context: Context, _expandableListTitle: ArrayList<Int>,
    _expandableListDetail: SortedMap<Int, ArrayList<Chain>>
) : BaseExpandableListAdapter() {

    var expandableListDetail: SortedMap<Int, ArrayList<Chain>> = _expandableListDetail
    var expandableListTitle: ArrayList<Int> = _expandableListTitle
    val context: Context = _context

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // A group position maps to an id through expandableListTitle, and that id keys the map. An
        // id with no map entry throws at the !! here.
        return expandableListDetail[this.expandableListTitle[groupPosition]]!![childPosition]
    }

    /**
     * Ids are plain positions and hasStableIds returns false, so ids are not kept across data
     * changes.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int,
        isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        var convertViewChild = convertView

        // A view is inflated only when no recycled view is offered. A reused view gets its text,
        // checked state and click listener rebound below, so the listener always captures the
        // chain currently shown.
        if (convertViewChild == null) {
            val layoutInflater = this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertViewChild = layoutInflater.inflate(R.layout.expand_child_layout, null)
        }
        val thisChain = this.getChild(groupPosition, childPosition) as Chain
        val thisChainCheckBox =
            convertViewChild!!.findViewById<CheckBox>(R.id.txtFaqAnswer)
        thisChainCheckBox.text = thisChain.chainName
        thisChainCheckBox.isChecked = thisChain.isSelected
        thisChainCheckBox.setOnClickListener {
            // The child's own flag follows the CheckBox state before the parent is re-evaluated,
            // so the count below already includes this click.
            thisChain.isSelected = thisChainCheckBox.isChecked

            // the parent chain is selected only when all of its children are selected
            val pos = questionsList.selectedChain.childsList.indexOfLast { it.id == thisChain.upChainID }
            // Example: a parent has three children, two of them selected. Checking the third gives
            // 3 == 3 and the parent becomes selected, while later unchecking any child gives 2 !=
            // 3 and clears it. A parent with no children counts 0 == 0 and is marked selected.
            if (questionsList.selectedChain.childsList[pos].childsList.filter { it.isSelected }.count()
                == questionsList.selectedChain.childsList[pos].childsList.count()
            ) {
                questionsList.selectedChain.childsList[pos].isSelected = true
            } else {
                questionsList.selectedChain.childsList[pos].isSelected = false
            }

            // Redrawing is needed so the parent group's checkbox shows the recomputed flag.
            notifyDataSetChanged()
        }

        return convertViewChild
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return this.expandableListDetail[this.expandableListTitle[groupPosition]]!!.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return this.expandableListTitle[groupPosition]
    }

    override fun getGroupCount(): Int {
        return this.expandableListTitle.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean,
        convertView: View?, parent: ViewGroup?): View {
        var convertViewGroup = convertView

        // The group's name and checked state come from the shared selectedChain entry whose id
        // equals this group's id, not from the map. The !! throws if no entry matches.
        val thisChain = questionsList.selectedChain.childsList.firstOrNull { it.id == getGroup(groupPosition) }!!

        if (convertViewGroup == null) {
            val layoutInflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertViewGroup = layoutInflater.inflate(R.layout.expand_parent_layout, null)
        }
        val groupCheckBox =
            convertViewGroup!!.findViewById(R.id.txtFaqs) as CheckBox
        groupCheckBox.setTypeface(null, Typeface.BOLD)
        groupCheckBox.text = thisChain.chainName
        groupCheckBox.isChecked = thisChain.isSelected

        groupCheckBox.setOnClickListener {
            // The group flag is set before its children so both the group row and the child rows
            // show the same state after the redraw.
            thisChain.isSelected = groupCheckBox.isChecked

            // propagate the group's selection to all of its children
            // The children that get updated come from the matching entry in
            // questionsList.selectedChain. A checked group checks all of them, and an unchecked
            // group clears all of them.
            val parentChain = questionsList.selectedChain.childsList.lastOrNull { it.id == thisChain.id }!!
            for (child in parentChain.childsList) {
                child.isSelected = groupCheckBox.isChecked
            }

            // Without this refresh, visible child checkboxes would keep their old checked state
            // until scrolled or re-expanded.
            notifyDataSetChanged()
        }

        return convertViewGroup
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Children report as selectable, so the list can deliver child-click events in addition to
        // the CheckBox listeners.
        return true
    }

}
