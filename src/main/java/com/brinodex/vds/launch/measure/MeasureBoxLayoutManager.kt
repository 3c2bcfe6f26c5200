package com.brinodex.vds.launch.measure

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** Lays the results in columns of two, left to right, so the box stays two lines high. */
class MeasureBoxLayoutManager(context: Context) : GridLayoutManager(context, 2, HORIZONTAL, false)
