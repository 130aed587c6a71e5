/*
 * Launches MainActivity under Robolectric with native rendering against a local StubMusicServer,
 * then reports what the first screen contains. The server is opened first and closed last through
 * use, so its sources are registered and the playback service is bound before the activity starts.
 * After idling, the code walks the window's view tree, and any Compose semantics tree inside it,
 * to gather texts and content descriptions, and draws the decor view into a bitmap.
 */
package com.prirevo.music

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubMusicServer

/**
 * The start command (README): runs the app in Robolectric as its host, with the stand-in music
 * server added as custom sources. Not a test: it prints the first screen's texts and writes a
 * screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StubMusicServer().start().use { server ->
            Host.addStubSources(server)
            Host.bindPlaybackService()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                Host.idleUntil(3000) { false } // let startup and the background source probe run
                // ActivityScenario runs this block on the main thread, which drawing the view tree
                // needs.
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    val texts = ArrayList<String>()
                    collectTexts(root, texts)
                    println("START: sources = " + com.prirevo.music.data.SourceManager.all().joinToString { it.label + " " + it.base })
                    println("START: first screen shows:\n  " + texts.joinToString("\n  "))
                    // The width and height come from the laid-out decor view; createBitmap throws
                    // if either is zero.
                    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bmp))
                    // A relative path resolves against the working directory of the run.
                    val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
                    // PNG is lossless, so Android ignores the quality argument of 100.
                    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("START: screenshot ${bmp.width}x${bmp.height} -> ${out.absolutePath}")
                }
            }
        }
    }

    /**
     * Compose host views implement RootForTest and contribute their semantics tree, and the
     * recursion still continues into ordinary child views.
     */
    private fun collectTexts(v: View, out: MutableList<String>) {
        (v as? RootForTest)?.semanticsOwner?.unmergedRootSemanticsNode?.let { walk(it, out) }
        if (v is ViewGroup) for (i in 0 until v.childCount) collectTexts(v.getChildAt(i), out)
    }

    /**
     * The unmerged tree reports every Text node on its own instead of folding it into a clickable
     * parent; descriptions are bracketed to tell them apart from text.
     */
    private fun walk(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        n.children.forEach { walk(it, out) }
    }
}
