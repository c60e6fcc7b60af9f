/*
 * Compose UI for the home watchlist. It has a header whose dropdown switches, creates, renames or
 * deletes lists through dialogs, plus symbol rows that reorder by long-press drag and are removed
 * by swipe, an empty state, and an add-symbol search panel. Data comes in through HomeUiState and
 * the item keys. Each change the user makes leaves through a WatchActions or onAdd callback, and
 * nothing is edited in place. Local state is only menu and dialog flags, the drag offset and the
 * search query. A drag calls onMove once for each row it passes and onMoveEnd once when it ends or
 * is cancelled, and the accessibility move actions make the same pair of calls.
 */
package com.alnofen.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.alnofen.app.data.Cat
import com.alnofen.app.data.NAME_MAX
import com.alnofen.app.data.displayItems
import com.alnofen.app.data.isSection
import com.alnofen.app.data.searchCatalog
import com.alnofen.app.ui.common.TzIcons
import com.alnofen.app.ui.theme.Tz
import kotlinx.coroutines.delay

/** Header: tap the title to switch/manage lists; + adds a symbol. */
@Composable
internal fun WatchlistHeader(state: HomeUiState, a: WatchActions, modifier: Modifier = Modifier) {
  // The menu flag uses plain remember, so an open menu closes on configuration change. The dialog
  // flags below use rememberSaveable, so an open dialog survives it.
  var menu by remember { mutableStateOf(false) }
  // Null means no name dialog is shown. Otherwise the mode picks which NameDialog variant opens
  // below the Row.
  var naming by rememberSaveable { mutableStateOf<String?>(null) } // "new" | "rename"
  var confirmDelete by rememberSaveable { mutableStateOf(false) }
  // This fallback label is used for the title, the content descriptions, the rename dialog's
  // initial text and the delete prompt when no list is active.
  val name = state.active?.name ?: "Watchlist"
  Row(modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
    // The Box anchors the DropdownMenu to the title area rather than to the whole header.
    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      Row(
        Modifier
          .heightIn(min = 48.dp) // 48dp touch target
          .clip(RoundedCornerShape(8.dp))
          .clickable(onClickLabel = "Switch or manage watchlists", role = Role.Button) { menu = true }
          .semantics(mergeDescendants = true) {
            // Because descendants are merged, TalkBack reads the title and chevron as one heading
            // with the custom description below, not as separate nodes.
            heading()
            contentDescription = "Watchlist: $name. Switch or manage lists"
          }
          .testTag("wl-switch"),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          name,
          style = MaterialTheme.typography.titleMedium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f),
        )
        // The chevron has no description of its own because the merged row description already
        // covers it.
        Icon(TzIcons.chevronDown, null, Modifier.padding(start = 4.dp).size(16.dp), tint = Tz.colors.muted)
      }
      DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
        // There is one item per list. Each click closes the menu before reporting the chosen id,
        // and only the active list shows a check mark.
        state.lists.forEach { l ->
          DropdownMenuItem(
            text = { Text(l.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            onClick = {
              menu = false
              a.onSelect(l.id)
            },
            trailingIcon = {
              if (l.id == state.activeId) {
                Icon(TzIcons.check, "Active watchlist", Modifier.size(18.dp), tint = Tz.colors.up)
              }
            },
          )
        }
        // The divider only appears when there are list entries above it to separate.
        if (state.lists.isNotEmpty()) HorizontalDivider()
        DropdownMenuItem(
          text = { Text("New watchlist") },
          onClick = {
            menu = false
            naming = "new"
          },
          leadingIcon = { Icon(TzIcons.plus, null, Modifier.size(16.dp)) },
        )
        // Rename and delete are offered only while a list is active, so both always act on an
        // existing list.
        state.active?.let { _ ->
          DropdownMenuItem(
            text = { Text("Rename current") },
            onClick = {
              menu = false
              naming = "rename"
            },
            leadingIcon = { Icon(TzIcons.pencil, null, Modifier.size(16.dp)) },
          )
          // Delete stays disabled while only one list exists, so this menu cannot remove the last
          // list.
          val canDelete = state.lists.size > 1
          DropdownMenuItem(
            text = { Text("Delete current") },
            onClick = {
              menu = false
              confirmDelete = true
            },
            leadingIcon = { Icon(TzIcons.trash, null, Modifier.size(16.dp)) },
            enabled = canDelete,
          )
        }
      }
    }
    IconButton(onClick = a.onAdd, modifier = Modifier.size(48.dp).testTag("wl-add")) {
      Icon(TzIcons.plus, contentDescription = "Add a symbol to $name")
    }
  }
  // Each dialog clears its own flag before calling the action, so it closes whatever the callback
  // does. Leaving composition also discards the NameDialog's typed text.
  naming?.let { mode ->
    val isNew = mode == "new"
    NameDialog(
      title = if (isNew) "New watchlist" else "Rename watchlist",
      initial = if (isNew) "" else name,
      confirm = if (isNew) "Create" else "Save",
      onDone = { v ->
        naming = null
        if (isNew) a.onCreate(v) else a.onRename(v)
      },
      onCancel = { naming = null },
    )
  }
  // onDelete is reached only through this confirm button, never directly from the menu item.
  if (confirmDelete) {
    AlertDialog(
      onDismissRequest = { confirmDelete = false },
      title = { Text("Delete “$name”?") },
      text = { Text("This removes the watchlist and its symbols. This can't be undone.") },
      confirmButton = {
        TextButton(
          onClick = {
            confirmDelete = false
            a.onDelete()
          },
        ) { Text("Delete") }
      },
      dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
    )
  }
}

@Composable
internal fun NameDialog(title: String, initial: String, confirm: String, onDone: (String) -> Unit, onCancel: () -> Unit) {
  // The field is seeded from initial once per time the dialog enters composition. Later changes to
  // initial while it is open are not picked up.
  var value by rememberSaveable { mutableStateOf(initial) }
  AlertDialog(
    onDismissRequest = onCancel,
    title = { Text(title) },
    text = {
      OutlinedTextField(
        value = value,
        onValueChange = { value = it.take(NAME_MAX) },
        label = { Text("Name") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
      )
    },
    confirmButton = { TextButton(onClick = { onDone(value) }, enabled = value.isNotBlank()) { Text(confirm) } },
    dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
  )
}

@Composable
internal fun EmptyList(onAdd: () -> Unit) {
  Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("This list is empty", style = MaterialTheme.typography.titleSmall)
    Text("Add futures, forex, indices or crypto.", style = MaterialTheme.typography.bodySmall, color = Tz.colors.muted)
    // The 48dp height keeps the button at the minimum touch-target size.
    TextButton(onClick = onAdd, modifier = Modifier.height(48.dp)) { Text("Add a symbol") }
  }
}

/**
 * Watchlist rows with section headers, long-press drag-to-reorder and
 * swipe-to-dismiss remove. TalkBack equivalents for both gestures: a custom
 * "Remove <symbol>" action and "Move up"/"Move down" actions over the symbols
 * (section headers skipped).
 */
@Composable
internal fun WatchRows(state: HomeUiState, onSymbol: (String) -> Unit, a: WatchActions) {
  val density = LocalDensity.current
  // These pixel heights must match the laid-out sizes (60dp per symbol row, 32dp per header) or
  // drag swaps fire at the wrong offsets.
  val rowPx = with(density) { 60.dp.toPx() }
  val secPx = with(density) { 32.dp.toPx() }
  // dragging holds the key of the row being dragged. dy is its pixel offset from its current slot
  // and is rebased after each swap.
  var dragging by remember { mutableStateOf<String?>(null) }
  var dy by remember { mutableFloatStateOf(0f) }
  val shown = remember(state.items) { displayItems(state.items) }
  // pointerInput is keyed only on the item, so its drag lambda outlives recompositions. Reading
  // through this updated state gives it the current order after each onMove.
  val itemsState = rememberUpdatedState(shown)
  // Item heights: 32dp section header, 60dp row. Used to decide when the dragged
  // row has passed the next symbol, headers in between included.
  val heightOf = remember(secPx, rowPx) { { k: String -> if (isSection(k)) secPx else rowPx } }
  // These are symbols in state order with headers removed. The accessibility move actions step
  // through this list, so they never target a header.
  val syms = state.items.filter { !isSection(it) }
  shown.forEach { item ->
    if (isSection(item)) {
      // Keying by the item keeps swipe state and gesture handlers attached to the same entry when
      // the order changes.
      key(item) {
        Text(
          text = item.removePrefix("###").ifEmpty { "Section" },
          style = MaterialTheme.typography.labelMedium,
          color = Tz.colors.muted,
          modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(top = 12.dp)
            .semantics { heading() },
        )
      }
      // Headers are handled at this point, so the rest of the loop body only deals with symbol
      // rows.
      return@forEach
    }
    // Symbols that have no row data are not drawn.
    val row = state.row(item) ?: return@forEach
    key(item) {
      val isDragging = dragging == item
      val i = syms.indexOf(item) // this row's index among symbols (section-agnostic)
      // A swipe in either direction that would leave Settled removes the item. Returning true lets
      // the box animate out, and false keeps it in place.
      val dismiss = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        if (v != SwipeToDismissBoxValue.Settled) {
          a.onRemove(item)
          true
        } else {
          false
        }
      })
      // listOfNotNull drops the move actions at the ends, so the first symbol has no "Move up" and
      // the last has no "Move down". Each move calls onMove with the neighbour, then onMoveEnd, as
      // a finished drag would.
      val actions = listOfNotNull(
        CustomAccessibilityAction("Remove ${row.symbol.chartTicker}") {
          a.onRemove(item)
          true
        },
        if (i > 0) {
          CustomAccessibilityAction("Move up") {
            a.onMove(item, syms[i - 1])
            a.onMoveEnd()
            true
          }
        } else {
          null
        },
        if (i < syms.lastIndex) {
          CustomAccessibilityAction("Move down") {
            a.onMove(item, syms[i + 1])
            a.onMoveEnd()
            true
          }
        } else {
          null
        },
      )
      // zIndex draws the dragged row above its neighbours. The graphicsLayer translation moves it
      // visually without changing layout.
      Box(
        Modifier
          .zIndex(if (isDragging) 1f else 0f)
          .graphicsLayer { translationY = if (isDragging) dy else 0f }
          .then(if (isDragging) Modifier.shadow(8.dp, RoundedCornerShape(12.dp)) else Modifier)
          .pointerInput(item) {
            // Dragging starts only after a long press, so a plain horizontal swipe still reaches
            // the SwipeToDismissBox. Start, end and cancel all reset dy, and end and cancel both
            // report onMoveEnd.
            detectDragGesturesAfterLongPress(
              onDragStart = {
                dragging = item
                dy = 0f
              },
              onDragEnd = {
                dragging = null
                dy = 0f
                a.onMoveEnd()
              },
              onDragCancel = {
                dragging = null
                dy = 0f
                a.onMoveEnd()
              },
              onDrag = { change, amount ->
                change.consume()
                dy += amount.y
                val list = itemsState.value
                val at = list.indexOf(item)
                if (dy > 0) {
                  // This finds the next symbol below, skipping headers. If there is none, the
                  // callback returns early and the row just keeps sliding without further moves.
                  val n = (at + 1..list.lastIndex).firstOrNull { !isSection(list[it]) } ?: return@detectDragGesturesAfterLongPress
                  // h is the distance to the next symbol's slot, counting any headers in between.
                  // At density 1 with a header then a symbol below, h = 32 + 60 = 92.
                  val h = (at + 1..n).sumOf { k -> heightOf(list[k]).toDouble() }.toFloat()
                  // The swap happens half a row early. With h = 92 the threshold is 92 - 30 = 62,
                  // and with no header between it is 60 - 30 = 30.
                  if (dy > h - rowPx / 2) {
                    // After the move, dy is rebased to the row's new slot. For example 70 - 92 =
                    // -22 keeps the row under the finger.
                    a.onMove(item, list[n])
                    dy -= h
                  }
                } else if (dy < 0) {
                  // Upward drags mirror this: p is the nearest symbol above, and the drag stops
                  // moving when only headers or nothing lie above.
                  val p = (at - 1 downTo 0).firstOrNull { !isSection(list[it]) } ?: return@detectDragGesturesAfterLongPress
                  // Here h covers the previous symbol and any headers between it and this row,
                  // which is the distance up to that symbol's slot.
                  val h = (p until at).sumOf { k -> heightOf(list[k]).toDouble() }.toFloat()
                  // The row swaps once it is dragged more than half a row short of that distance
                  // upward. Adding h back rebases dy to the new slot.
                  if (-dy > h - rowPx / 2) {
                    a.onMove(item, list[p])
                    dy += h
                  }
                }
              },
            )
          },
      ) {
        SwipeToDismissBox(
          state = dismiss,
          gesturesEnabled = !isDragging, // no swipe while the row is being dragged
          backgroundContent = {
            Box(
              Modifier.fillMaxSize().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 16.dp),
              contentAlignment = Alignment.CenterEnd,
            ) { Icon(TzIcons.trash, contentDescription = "Remove", tint = MaterialTheme.colorScheme.onErrorContainer) }
          },
        ) {
          // The surface background covers the red removal background until the row is swiped
          // aside. The accessibility actions go with the row view.
          WatchRowView(row, onSymbol, Modifier.background(MaterialTheme.colorScheme.surface), actions)
        }
      }
    }
  }
}

/**
 * Add-symbol search: a heading, a pill search field and the matching catalog
 * rows. Results come from the local catalog, or from [search] when one is
 * given. [initialQuery] pre-fills the field.
 */
@Composable
fun AddSymbolContent(
  listName: String,
  inList: Set<String>,
  onAdd: (String) -> Unit,
  modifier: Modifier = Modifier,
  initialQuery: String = "",
  search: (suspend (String) -> List<Cat>?)? = null,
) {
  // initialQuery only seeds the field. The saved query wins after configuration change.
  var query by rememberSaveable { mutableStateOf(initialQuery) }
  // Optional remote search after a short debounce; results are tagged with the
  // query so stale responses never show, and a null response leaves the
  // current list in place.
  var site by remember { mutableStateOf<Pair<String, List<Cat>>?>(null) }
  // searching only drives the "Searching…" text shown while the results list is empty.
  var searching by remember { mutableStateOf(false) }
  // Each query change cancels the previous run, including its pending delay or call. Only a query
  // left unchanged for 200 ms reaches s. With no search function this does nothing and searching
  // stays false.
  LaunchedEffect(query, search) {
    val s = search ?: return@LaunchedEffect
    searching = true
    delay(200L)
    s(query)?.let { site = query to it }
    searching = false
  }
  // Remote results are used only while their tag matches the current query. For example, if site
  // holds results tagged "GC" and the user types "GCZ", the local catalog results for "GCZ" show
  // until a new response arrives.
  val results = site?.takeIf { it.first == query }?.second ?: remember(query) { searchCatalog(query) }
  Column(modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalAlignment = Alignment.Start) {
    Text(
      "Add to $listName",
      style = MaterialTheme.typography.titleMedium,
      modifier = Modifier.padding(start = 8.dp, bottom = 12.dp).semantics { heading() },
    )
    OutlinedTextField(
      value = query,
      onValueChange = { query = it.take(24) },
      singleLine = true,
      placeholder = { Text("Symbol, name or class") },
      leadingIcon = { Icon(TzIcons.search, contentDescription = null) },
      keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Search),
      shape = RoundedCornerShape(50), // pill field
      colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = Tz.colors.hairline), // quiet at rest
      modifier = Modifier.fillMaxWidth().testTag("wl-search"),
    )
    Spacer(Modifier.height(8.dp))
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 440.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
      // The empty-state text reads "Searching…" while a remote search is pending and shows the
      // no-match message otherwise.
      if (results.isEmpty()) {
        item {
          Text(
            if (searching) "Searching…" else "No matches for “$query”",
            style = MaterialTheme.typography.bodySmall,
            color = Tz.colors.muted,
            modifier = Modifier.padding(vertical = 16.dp),
          )
        }
      }
      // Rows are keyed by catalog id, and each is marked added when its id is already in inList.
      items(results, key = { it.id }) { c -> CatRow(c, c.id in inList) { onAdd(c.id) } }
    }
  }
}

/**
 * Catalog row: the ticker over a muted name · kind · exchange line (empty and
 * repeated fields dropped), with a 48dp trailing add / added control.
 */
@Composable
private fun CatRow(c: Cat, added: Boolean, onAdd: () -> Unit) {
  val tk = c.ticker
  Row(
    Modifier
      .fillMaxWidth()
      .height(56.dp)
      .clip(RoundedCornerShape(12.dp))
      .clickable(enabled = !added, onClickLabel = "Add $tk", role = Role.Button, onClick = onAdd)
      .padding(horizontal = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Symbol in titleSmall; meta line in muted bodySmall.
    Column(Modifier.weight(1f)) {
      Text(tk, style = MaterialTheme.typography.titleSmall, maxLines = 1)
      // Empty fields are dropped and repeats removed. For example name "Gold", kind "Gold" and
      // exchange "" show just "Gold".
      val meta = listOf(c.name, c.kind, c.exchange).filter { it.isNotEmpty() }.distinct()
      Text(
        meta.joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        color = Tz.colors.muted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // 48dp trailing control slot; the row's click label carries the symbol context.
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
      // Only the added state has a spoken description. The plus icon is decorative because the
      // row's click label already names the action.
      if (added) {
        Icon(TzIcons.check, contentDescription = "In the list", tint = Tz.colors.up)
      } else {
        Icon(TzIcons.plus, null, tint = MaterialTheme.colorScheme.onSurface)
      }
    }
  }
}
