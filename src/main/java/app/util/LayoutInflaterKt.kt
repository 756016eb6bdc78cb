package app.util

import android.content.Context
import android.view.LayoutInflater

/** The context's layout inflater (the same as [inflater]). */
fun Context.getLayoutInflater(): LayoutInflater = inflater
