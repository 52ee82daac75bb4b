/*
 * Binds each ZenlaTra to an item_spot card showing its photo, its coordinates and a formatted
 * date. ListAdapter uses DIFF to work out which cards change when a new list is submitted.
 */
package com.zenlatra

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.zenlatra.data.ZenlaTra
import com.zenlatra.data.formattedCoordinates
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Cards of the spot grid: a tap goes to onClick, a long press to onLongClick.
 */
class SpotAdapter(
    private val onClick: (ZenlaTra) -> Unit,
    private val onLongClick: (ZenlaTra) -> Unit
) : ListAdapter<ZenlaTra, SpotAdapter.SpotViewHolder>(DIFF) {

    class SpotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val textCoordinates: TextView = view.findViewById(R.id.textCoordinates)
        val textDate: TextView = view.findViewById(R.id.textDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SpotViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_spot, parent, false)
    )

    override fun onBindViewHolder(holder: SpotViewHolder, position: Int) {
        val spot = getItem(position)
        // Coil reads a local file path as a file and an http address from the network.
        holder.imageView.load(spot.photoPath)
        holder.textCoordinates.text = spot.formattedCoordinates()
        // timestamp is read as epoch milliseconds and shown in the default time zone; a new
        // formatter is made on every bind.
        holder.textDate.text = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(spot.timestamp))
        // The listeners are set on every bind, so a recycled card reports the spot it shows now
        // rather than the one it held before.
        holder.itemView.setOnClickListener { onClick(spot) }
        holder.itemView.setOnLongClickListener {
            onLongClick(spot)
            // Returning true consumes the long press, so no tap follows it.
            true
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<ZenlaTra>() {
            // A matching id means the same card, and == on the whole spot decides whether that
            // card must be bound again.
            override fun areItemsTheSame(oldItem: ZenlaTra, newItem: ZenlaTra) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: ZenlaTra, newItem: ZenlaTra) = oldItem == newItem
        }
    }
}
