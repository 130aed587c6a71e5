/*
 * Draws a settings screen for picking the music platform, viewing the registered interface entries
 * with their health, and adding or removing custom entries. SourceManager holds the live platform,
 * the entries, the current key and each entry's health, while Store persists the platform choice
 * and the extra sources. Each action writes to these objects and then bumps tick, so the screen
 * recomposes and rebuilds the remembered list. Switching platform or adding an entry also calls
 * reprobe, which runs MusicApi.autoSelectSource and bumps tick again once it finishes. For
 * additions and removals, Store must be written before SourceManager.reload, because reload is
 * handed Store.extraSources().
 */
package com.prirevo.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.SourceManager
import com.prirevo.music.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun SourceScreen(onBack: () -> Unit) {
    // The value of tick does not matter, only that it changes: it keys the remember for list, and
    // each write recomposes the screen so platform, currentKey and healthOf are read again.
    var tick by remember { mutableStateOf(0) }          // 强制刷新
    // While true, the refresh pill ignores clicks and shows a spinner with the probing label
    // instead of the refresh icon.
    var probing by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf("") }
    // Holds the most recently launched probe, so reprobe can cancel it before starting another.
    var probeJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // The probe runs in the screen's scope, so it is cancelled if the screen leaves composition.
    // Failures are swallowed so that the last probe always resets probing to false. The tick bump
    // afterwards makes health and the current key be re-read. A new probe cancels the one still
    // running, so that one neither clears probing early nor picks a source for the old choice.
    fun reprobe(sc: CoroutineScope) {
        probeJob?.cancel()
        probeJob = sc.launch {
            probing = true
            try { MusicApi.autoSelectSource() } catch (_: Throwable) {}
            // The catch above also catches the CancellationException from a cancelled job, so
            // without this check a superseded probe would go on to clear probing and bump tick.
            if (!isActive) return@launch
            probing = false
            tick++
        }
    }

    // platform and currentKey are read again on every recomposition, but list is rebuilt only when
    // tick changes, so changes made elsewhere to SourceManager.all() appear only after the next
    // bump.
    val platform = SourceManager.platform
    val list = remember(tick) { SourceManager.all() }
    val currentKey = SourceManager.currentKey

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // ── 顶栏：返回 / 标题 / 重新探测 ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 40dp round tap target that only calls onBack and changes no state.
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable { onBack() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.ArrowBack, "返回", Modifier.size(22.dp), tint = textMain) }
            Text("音源", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Manual re-probe. It is blocked while a probe runs, although a platform switch or an
            // addition still restarts the probe by cancelling the running one.
            Row(
                Modifier.clip(RoundedCornerShape(14.dp)).background(surface2)
                    .clickable { if (!probing) reprobe(scope) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (probing) CircularProgressIndicator(Modifier.size(13.dp), color = accent, strokeWidth = 2.dp)
                else Icon(Icons.Filled.Refresh, null, Modifier.size(14.dp), tint = accent)
                Spacer(Modifier.width(5.dp))
                Text(if (probing) "探测中" else "重新探测", color = accent, fontSize = 12.sp)
            }
        }

        // ── 平台切换 ──
        Text("曲库平台", Modifier.padding(start = 20.dp, top = 10.dp, bottom = 8.dp),
            color = textDim, fontSize = 13.sp)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // One equal-width chip per supported platform. The highlight compares against the
            // platform value read above.
            SourceManager.supportedPlatforms().forEach { p ->
                val selected = p == platform
                Box(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(11.dp))
                        .background(if (selected) accent.copy(alpha = 0.16f) else surface1)
                        .clickable {
                            // Updates the live value and the persisted one. tick++ moves the
                            // highlight at once, before the probe that follows has finished.
                            SourceManager.platform = p
                            Store.sourcePlatform = p
                            tick++
                            reprobe(scope)   // 切平台后重新探测
                        }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(SourceManager.labelOf(p), color = if (selected) accent else textDim,
                        fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        Text("切换平台后会自动重新探测。搜不到的歌会自动回退到网易云。",
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = textDim.copy(alpha = 0.6f), fontSize = 10.sp)

        // ── 已登记接口 ──
        Text("接口通道", Modifier.padding(start = 20.dp, top = 8.dp, bottom = 8.dp),
            color = textDim, fontSize = 13.sp)
        // Each row shows a health dot: ok > 0 takes priority over fail, so an entry with both
        // successes and failures still shows accent, and it is grey only when both are zero.
        list.forEach { s ->
            val h = SourceManager.healthOf(s.key)
            val isCurrent = s.key == currentKey
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isCurrent) accent.copy(alpha = 0.08f) else surface1)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 健康灯
                Box(Modifier.size(8.dp).clip(CircleShape).background(
                    when { h.ok > 0 -> accent; h.fail > 0 -> hot; else -> textDim.copy(alpha = 0.4f) }
                ))
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.label, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        if (isCurrent) {
                            Spacer(Modifier.width(6.dp))
                            Text("使用中", Modifier.clip(RoundedCornerShape(6.dp))
                                .background(accent.copy(alpha = 0.14f))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                                color = accent, fontSize = 9.sp)
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    // Example: kind "meting", two platforms, latency 230, ok 1, fail 2 gives
                    // "Meting · A/B · 230ms · 失败2". Any kind other than "meting" shows "JSON", and
                    // latency is shown only when it is not Long.MAX_VALUE and ok > 0.
                    val info = buildString {
                        append(if (s.kind == "meting") "Meting" else "JSON"); append(" · ")
                        append(s.platforms.joinToString("/") { SourceManager.labelOf(it) })
                        if (h.latency != Long.MAX_VALUE && h.ok > 0) { append(" · "); append("${h.latency}ms") }
                        if (h.fail > 0) { append(" · 失败"); append(h.fail) }
                    }
                    Text(info, color = textDim, fontSize = 10.sp)
                }
                // 自定义源可移除
                if (Store.extraSources().any { it.first == s.base }) {
                    // Shown only for entries whose base equals the first element of a stored extra
                    // source. Removal reloads from Store and bumps tick but starts no probe.
                    Text("移除", Modifier
                        .clickable {
                            Store.removeExtraSource(s.base)
                            SourceManager.reload(Store.sourcePlatform, Store.extraSources())
                            tick++
                        }.padding(6.dp), color = hot, fontSize = 11.sp)
                }
            }
        }

        // ── 自定义接口录入 ──
        Text("添加自己的接口", Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp),
            color = textDim, fontSize = 13.sp)
        // Both indicator colors are transparent, so the field shows only its rounded filled
        // container, with no underline.
        val fieldColors = TextFieldDefaults.colors(
            focusedTextColor = textMain, unfocusedTextColor = textMain,
            focusedContainerColor = surface2, unfocusedContainerColor = surface2,
            cursorColor = accent,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
        )
        // Holds raw text. It is trimmed only when stored, and it is cleared after a successful
        // add.
        TextField(
            value = url, onValueChange = { url = it },
            placeholder = {
                Text("https://你的链接/meting/?type=, 或 .../api.php",
                    color = textDim.copy(alpha = 0.5f), fontSize = 12.sp)
            },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(52.dp),
            shape = RoundedCornerShape(12.dp), colors = fieldColors
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.End
        ) {
            Box(
                Modifier.clip(RoundedCornerShape(11.dp))
                    .background(if (url.startsWith("http")) accent else surface2)
                    .clickable {
                        if (url.startsWith("http")) {
                            // The new entry is stored with the label 自定义. The reload then reads it
                            // back from Store, the field is cleared, and a probe runs so the new
                            // entry gets health data.
                            Store.addExtraSource(url.trim(), "自定义")
                            SourceManager.reload(Store.sourcePlatform, Store.extraSources())
                            url = ""; tick++
                            reprobe(scope)
                        }
                    }.padding(horizontal = 18.dp, vertical = 9.dp)
            ) {
                Text("添加并探测", color = if (url.startsWith("http")) onAccent else textDim,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Describes the two accepted entry types. On each row, kind "meting" shows as Meting and
        // every other kind as JSON.
        Text("支持两类：Meting 标准接口（如 https://xxx/meting/，可挂多平台）和 GD Studio 风格（结尾 api.php，走 JSON）。",
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = textDim.copy(alpha = 0.6f), fontSize = 10.sp)
        // Bottom space so the helper text can scroll clear of the navigation bar padding.
        Spacer(Modifier.height(30.dp))
    }
}
