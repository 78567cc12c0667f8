/*
 * Builds one AppGraph when the process starts, and lets any Context reach that same graph through
 * its application context.
 */
package org.renrozo.lectures

import android.app.Application
import android.content.Context

class App : Application() {

    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
    }

    companion object {
        fun graph(context: Context): AppGraph {
            return (context.applicationContext as App).graph
        }
    }
}
