/*
 * Builds a learning screen's course list from a LearnState. While the state is not Ready it shows
 * only a loading notice; otherwise one LazyColumn holds a continue card, a header plus chapter
 * rows for each section, and a footer. The continue card's kicker, subtitle and button label each
 * choose their text in the same order: signed out first, then a current Continue, then any
 * finished lessons, then a fresh start. The footer instead checks sample content before the
 * sign-in state. Every tap leaves through LearnActions: onSignIn from a signed-out continue
 * button, and onChapter from chapter rows or a signed-in continue button.
 */
package com.alnofen.app.ui.m4

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alnofen.app.R
import com.alnofen.app.data.Chapter
import com.alnofen.app.data.ChapterProgress
import com.alnofen.app.data.Continue
import com.alnofen.app.data.LearnModel
import com.alnofen.app.ui.common.TzIcons
import androidx.compose.ui.platform.testTag
import com.alnofen.app.ui.home.Card
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.mint
import com.alnofen.app.ui.theme.onMint

@Composable
fun LearnContent(st: LearnState, actions: LearnActions, modifier: Modifier = Modifier) {
    // Any state other than Ready, whatever its subtype, gets the loading notice and returns early,
    // so the code below can read st.model and st.signedIn.
    if (st !is LearnState.Ready) {
        Box(modifier.fillMaxSize(), Alignment.TopStart) { Notice("Loading courses…", null, null, null) }
        return
    }
    val m = st.model
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
    ) {
        // The continue card is always the first item, is unkeyed, and is drawn even when there are
        // no sections.
        item { ContinueCard(st, actions) }
        for ((section, chapters) in m.sections) {
            // One global LazyList scroller — never a nested LazyList.
            item(key = section) { SectionHeader(section) }
            // Lazy keys must be unique across the whole list, section keys included. Chapter
            // numbers must therefore not repeat across sections or match a section name.
            items(chapters, key = { it.chapter.num }) {
                CourseRow(it, st.signedIn, actions)
            }
        }
        item { LearnFooter(st) }
    }
}

@Composable
private fun ContinueCard(st: LearnState.Ready, actions: LearnActions) {
    val m = st.model
    val c = m.cont
    // firstChapter is the first chapter of the first section. It is null when there are no
    // sections or the first section is empty, and the fallbacks below cover that case.
    val firstChapter = m.sections.firstOrNull()?.second?.firstOrNull()?.chapter

    Card {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.product_mentis),
                contentDescription = null,
                modifier = Modifier.testTag("icon").size(40.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
            // Sign-in state wins over everything else. For example, a signed-in user with no
            // Continue and 3 done lessons reads "Curriculum complete".
            Text(
                when {
                    !st.signedIn -> "Mentis"
                    c != null -> "Continue where you left off"
                    m.doneLessons > 0 -> "Curriculum complete"
                    else -> "Start learning"
                },
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Normal),
                color = Tz.colors.muted,
                modifier = Modifier.testTag("kicker"),
            )
        }
        Spacer(Modifier.height(12.dp))
        // Unlike the kicker, the title takes c's chapter before checking sign-in, so a signed-out
        // user with a Continue still sees that chapter's title. With no Continue, a signed-in user
        // with finished lessons gets the done message; everyone else gets the first chapter's
        // title, or "Mentis" when there is none.
        Text(
            c?.chapter?.title
                ?: if (st.signedIn && m.doneLessons > 0) "Every lesson, done."
                else (firstChapter?.title ?: "Mentis"),
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, lineHeight = 26.sp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.semantics { heading() },
        )
        // The lesson index is zero-based, so index 2 reads "Lesson 3". With no chapters at all,
        // the last branch shows "Chapter 01 · " with an empty lesson title.
        Text(
            when {
                !st.signedIn -> "Sign in to keep your progress in sync with the website."
                c != null -> "Lesson ${c.lessonIndex + 1} · ${c.lessonTitle}"
                m.doneLessons > 0 -> "${m.doneLessons} of ${m.totalLessons} lessons"
                else -> "Chapter ${firstChapter?.num ?: "01"} · ${firstChapter?.lessons?.firstOrNull().orEmpty()}"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
            modifier = Modifier.padding(top = 4.dp),
        )
        // Only a signed-in user with a current chapter gets a progress bar; it speaks
        // its fraction through clearAndSetSemantics.
        if (st.signedIn && c != null) {
            // A total of 0 gives an empty bar instead of dividing by zero. For example, 3 done of
            // 12 gives 0.25, so the inner box fills a quarter of the track's width.
            val f = if (c.total == 0) 0f else c.done.toFloat() / c.total
            Box(
                Modifier.padding(vertical = 16.dp).fillMaxWidth().height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Tz.colors.selected)
                    .clearAndSetSemantics {
                        contentDescription = "${c.done} of ${c.total} lessons done in this chapter"
                    },
            ) {
                Box(Modifier.fillMaxWidth(f).fillMaxHeight().clip(RoundedCornerShape(3.dp))
                    .background(MaterialTheme.colorScheme.onSurface))
            }
        } else {
            // With no bar, this spacer keeps a gap between the subtitle and the button.
            Spacer(Modifier.height(16.dp))
        }
        // The target is the current chapter, or else the first chapter. A signed-out tap always
        // asks for sign-in; a signed-in tap with no target does nothing.
        val target = c?.chapter ?: firstChapter
        Button(
            onClick = {
                if (!st.signedIn) actions.onSignIn()
                else if (target != null) actions.onChapter(target)
            },
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = mint, contentColor = onMint),
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("continue"),
        ) {
            ContinueLabel(st, c, m, firstChapter)
        }
    }
}

/**
 * One chapter as a full-width row at least 80dp tall: a 48dp progress ring (or a
 * number tile when signed out), title + meta, chevron. The whole row is the click
 * target and carries the spoken label; `clearAndSetSemantics` hides its children.
 */
@Composable
private fun CourseRow(p: ChapterProgress, signedIn: Boolean, actions: LearnActions) {
    val num = p.chapter.num
    // Signed-out users see only a chapter's size, because their done count is not shown anywhere
    // on the row.
    val meta = if (signedIn) "${p.done} of ${p.total} lessons" else "${p.total} lessons"
    Row(
        Modifier.padding(bottom = 8.dp)
            .testTag("row:$num")
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, Tz.colors.hairline, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClickLabel = "Open chapter") {
                // The whole row opens the chapter whatever the sign-in state, unlike the continue
                // button.
                actions.onChapter(p.chapter)
            }
            .clearAndSetSemantics {
                // This single label replaces the children's semantics, so the ring percentage and
                // the chevron are never read separately.
                contentDescription =
                    "Chapter ${p.chapter.num}, ${p.chapter.title}" +
                        if (signedIn) ", ${p.done} of ${p.total} lessons done" else ", ${p.total} lessons"
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (signedIn) {
            // The ring shows p.pct as given, so the caller supplies the percentage; it is not
            // worked out here from done and total.
            Box(Modifier.testTag("ring:$num")) { Ring(p.pct) }
        } else {
            // Signed out: the chapter number fills the same 48dp slot instead of a ring.
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)).background(Tz.colors.selected),
                Alignment.Center,
            ) { Text(p.chapter.num.takeLast(2), style = MaterialTheme.typography.labelMedium) }
        }
        Column(Modifier.weight(1f).testTag("text:$num")) {
            Text(p.chapter.title, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(meta, style = MaterialTheme.typography.bodySmall, color = Tz.colors.muted)
        }
        Icon(TzIcons.forward, null, tint = Tz.colors.muted, modifier = Modifier.testTag("chev:$num"))
    }
}

/**
 * A 48dp progress ring: a 4dp track, the progress arc rounded at its ends when
 * there is progress, a small dot at the top when there is none, and the
 * percentage in the middle.
 */
@Composable
private fun Ring(pct: Int) {
    val track = Tz.colors.selected
    val arc = MaterialTheme.colorScheme.onSurface
    Box(Modifier.size(48.dp), Alignment.Center) {
        Canvas(Modifier.size(48.dp)) {
            // The inset is half the stroke plus 2dp, which keeps the stroke's outer edge 2dp
            // inside the canvas. On 48dp that gives a 4dp inset and a 40dp oval.
            val stroke = 4.dp.toPx()
            val inset = stroke / 2 + 2.dp.toPx()
            val topLeft = Offset(inset, inset)
            val oval = Size(size.width - inset * 2, size.height - inset * 2)
            // The full 360° track is drawn first so that the progress arc paints over it.
            drawArc(
                color = track, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = topLeft, size = oval, style = Stroke(width = stroke),
            )
            if (pct > 0) {
                // The arc starts at -90°, that is 12 o'clock, and sweeps clockwise by pct * 3.6
                // degrees. For example, 25 sweeps 90° to 3 o'clock. Round caps make its ends
                // rounded.
                drawArc(
                    color = arc, startAngle = -90f, sweepAngle = pct * 360f / 100f,
                    useCenter = false, topLeft = topLeft, size = oval,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            } else {
                // No progress: a small dot at 12 o'clock instead of a zero-length arc.
                drawCircle(color = arc, radius = 2.dp.toPx(), center = Offset(size.width / 2, topLeft.y))
            }
        }
        // The percentage is drawn over the canvas, centred in the 48dp box.
        Text(
            "$pct%",
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
        )
    }
}

/** A track's name above its chapters. */
@Composable
private fun SectionHeader(section: String) {
    Text(
        section,
        Modifier.padding(top = 24.dp, bottom = 8.dp).semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
}

/** The whole course's progress under the last chapter; sample content says so. */
@Composable
private fun LearnFooter(st: LearnState.Ready) {
    val m = st.model
    Text(
        when {
            // Sample content is checked before sign-in, so it shows the sample notice even to a
            // signed-in user.
            st.sample -> "Sample chapters. Sign in for your courses."
            st.signedIn -> "${m.doneLessons} of ${m.totalLessons} lessons done"
            else -> "${m.totalLessons} lessons"
        },
        Modifier.padding(vertical = 16.dp),
        color = Tz.colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The continue button's word: sign in, continue, review or start. */
@Composable
private fun ContinueLabel(st: LearnState.Ready, c: Continue?, m: LearnModel, firstChapter: Chapter?) {
    Text(
        when {
            !st.signedIn -> "Sign in"
            c != null -> "Continue"
            // trim drops the trailing space when there is no first chapter, leaving "Review
            // chapter". A finished course always reviews the first chapter, not the last one
            // opened.
            m.doneLessons > 0 -> "Review chapter ${firstChapter?.num.orEmpty()}".trim()
            else -> "Start"
        },
    )
}
