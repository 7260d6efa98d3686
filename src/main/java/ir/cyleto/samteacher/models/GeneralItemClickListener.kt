/*
 * Single callback receiving an item id and an integer view value.
 */
package ir.cyleto.samteacher.models

interface GeneralItemClickListener {
    fun onItemClick(id: Int, view: Int)
}
