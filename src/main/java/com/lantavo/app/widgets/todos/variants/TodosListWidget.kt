package com.lantavo.app.widgets.todos.variants

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.LocalSize

import com.lantavo.app.widgets.todos.TodoWidget
import com.lantavo.app.widgets.todos.components.FailedState
import com.lantavo.app.widgets.todos.components.todoNames
import com.lantavo.app.widgets.todos.data.TodoListState
import com.lantavo.app.widgets.todos.data.TodosData
import com.lantavo.app.widgets.todos.utils.todoListScale
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import com.lantavo.app.R
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.SkeletonBar
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.inReadingOrder
import com.lantavo.app.widgets.core.openApp
import com.lantavo.app.widgets.core.readingStart
import com.lantavo.app.widgets.core.stableItemId
import com.lantavo.app.widgets.todos.components.EmptyState
import com.lantavo.app.widgets.todos.components.TodoCheck
import com.lantavo.app.widgets.todos.components.TodoNames
import com.lantavo.app.widgets.todos.utils.Todo
import com.lantavo.app.widgets.todos.utils.TodoPriority
import com.lantavo.app.widgets.todos.utils.TodoProgress
import com.lantavo.app.widgets.todos.utils.arrangedTodos
import com.lantavo.app.widgets.todos.utils.progressOf

class TodosListWidget : TodoWidget() {

    @Composable
    override fun Content(data: TodosData) {
        // Widget size in dp; width and height feed both the scale and the wide/narrow choice made
        // further down.
        val size = LocalSize.current
        val names = todoNames()
        val scale = todoListScale(size.width.value, size.height.value)
        // The smaller of width and height, used to size the failure and empty states; e.g. a
        // 300×180dp widget gives 180dp.
        val shortSide = Dp(minOf(size.width.value, size.height.value))

        when (val state = data.state()) {
            TodoListState.Failed -> FailedState(shortSide, names)

            TodoListState.Loading -> Loading(size.width, scale)

            is TodoListState.Loaded -> {
                Loaded(state.todos, data.offline, shortSide, size.width, scale, names)
            }
        }
    }
}

/**
 * Number of placeholder rows the skeleton draws while data is loading.
 */
private const val SKELETON_ROWS = 3
/**
 * Width at which rows switch to the larger check, text and row height; Tasks and Loading both use
 * it, so skeleton and real rows match.
 */
private val WIDE_FROM = 260.dp

@Composable
private fun Loaded(
    todos: List<Todo>,
    offline: Boolean,
    shortSide: Dp,
    width: Dp,
    scale: Float,
    names: TodoNames,
) {
    // An empty list shows the empty state in place of the header and list.
    if (todos.isEmpty()) {
        EmptyState(shortSide, names.emptyTitle, names.emptyBody)
        return
    }
    // Display order comes from arrangedTodos, while progress is taken from the list as received.
    val ordered = arrangedTodos(todos)
    val progress = progressOf(todos)
    Tasks(ordered, progress, offline, width, scale, names)
}

@Composable
private fun Tasks(
    ordered: List<Todo>,
    progress: TodoProgress,
    offline: Boolean,
    width: Dp,
    scale: Float,
    names: TodoNames,
) {
    // Example: at 300dp width roomy is true, giving 52dp rows at scale 1; at 200dp and scale 1.2,
    // rows are 44 × 1.2 = 52.8dp.
    val roomy = width >= WIDE_FROM
    val rowHeight = (if (roomy) 52 else 44).dp * scale
    // Subtracts the frame's 12dp padding on both sides, so at 300dp and scale 1 the text may use
    // 276dp.
    val textBudget = width - 24.dp * scale

    WidgetFrame(
        padding = 12.dp * scale,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Header(progress, offline, scale, names)
        // defaultWeight lets the list take the height left under the fixed 22dp header.
        LazyColumn(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
            items(ordered, itemId = { stableItemId(it.id) }) { todo ->
                TodoRow(todo, roomy, scale, textBudget, rowHeight, names)
            }
        }
    }
}

@Composable
private fun Header(
    progress: TodoProgress,
    offline: Boolean,
    scale: Float,
    names: TodoNames,
) {
    // Offline wins over completion, so the success styling shows only when not offline.
    val settled = progress.allDone && !offline
    // When neither offline nor all done, the text comes from names.todayOf with the whole progress
    // value.
    val status = when {
        offline -> names.offline
        progress.allDone -> names.allDone
        else -> names.todayOf(progress)
    }
    // Parts are listed as title, gap, status, flexible spacer and plus sign; the weighted spacer
    // pushes the plus sign to the far end of the row whatever the status length.
    val parts = listOf<@Composable RowScope.() -> Unit>(
        { FontText(names.title, R.font.liana_bold, WidgetColors.fgStrong, 11.dp * scale) },
        { Spacer(GlanceModifier.width(6.dp * scale)) },
        {
            // Offline and settled statuses draw at full opacity in warning or success colour;
            // ordinary progress text is faint foreground.
            FontText(
                text = status,
                font = R.font.liana_medium,
                color = when {
                    settled -> WidgetColors.success
                    offline -> WidgetColors.warning
                    else -> WidgetColors.fgStrong
                },
                size = 9.dp * scale,
                alpha = if (settled || offline) 1f else WidgetColors.FAINT_OPACITY,
            )
        },
        { Spacer(GlanceModifier.defaultWeight()) },
        {
            FontText(
                "+",
                R.font.liana_bold,
                WidgetColors.brand,
                20.dp * scale,
                lineHeight = 1f,
            )
        },
    )
    Row(
        modifier = GlanceModifier.fillMaxWidth().height(22.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Parts are emitted in the order inReadingOrder returns, not necessarily as listed.
        parts.inReadingOrder().forEach { it() }
    }
}

@Composable
private fun TodoRow(
    todo: Todo,
    roomy: Boolean,
    scale: Float,
    textBudget: Dp,
    rowHeight: Dp,
    names: TodoNames,
) {
    val checkSize = (if (roomy) 34 else 32).dp * scale
    // Leaves room for the check beside the text; e.g. roomy at scale 1 gives 276 − 34 × 0.8 =
    // 248.8dp.
    val copyWidth = textBudget - checkSize * 0.8f
    val textSize = (if (roomy) 13 else 12).dp * scale
    val minorSize = (if (roomy) 10 else 9).dp * scale
    val done = todo.completed
    val important = todo.priority == TodoPriority.HIGH && !done
    val tag = if (important) names.important else todo.category

    val main = listOf<@Composable RowScope.() -> Unit>(
        { TodoCheck(todo, checkSize, names) },
        {
            Column(horizontalAlignment = readingStart()) {
                FontText(
                    text = todo.text,
                    font = R.font.liana_bold,
                    color = WidgetColors.fgStrong,
                    size = textSize,
                    maxWidth = copyWidth,
                    alpha = if (done) WidgetColors.FAINT_OPACITY else 1f,
                    strike = done,
                )
                if (tag.isNotEmpty()) {
                    FontText(
                        text = tag,
                        font = R.font.liana_medium,
                        color = if (important) WidgetColors.danger else WidgetColors.fgStrong,
                        size = minorSize,
                        maxWidth = copyWidth,
                        alpha = when {
                            // Important tags keep full opacity; important already excludes done,
                            // so the done and open cases only apply to ordinary tags.
                            important -> 1f
                            done -> WidgetColors.FAINT_OPACITY
                            else -> WidgetColors.MUTED_OPACITY
                        },
                        strike = done,
                    )
                }
            }
        },
    )
    // Check and text are wrapped in their own row so they stay together, and the weighted spacer
    // fills the rest of the width beside them.
    val parts = listOf<@Composable RowScope.() -> Unit>(
        {
            Row(verticalAlignment = Alignment.CenterVertically) {
                main.inReadingOrder().forEach { it() }
            }
        },
        { Spacer(GlanceModifier.defaultWeight()) },
    )

    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(rowHeight)
            .clickable(openApp(AppScreen.TODOS)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        parts.inReadingOrder().forEach { it() }
    }
}

@Composable
private fun Loading(width: Dp, scale: Float) {
    // Same threshold and heights as Tasks, so placeholder rows take the same height as the rows
    // that replace them.
    val roomy = width >= WIDE_FROM
    val rowHeight = (if (roomy) 52 else 44).dp * scale

    WidgetFrame(
        padding = 12.dp * scale,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One bar stands in for the header title at the header's 22dp height.
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(22.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkeletonBar(48.dp * scale, 11.dp * scale)
        }
        // Draws SKELETON_ROWS identical rows, each with a circle where the check goes and two bars
        // for text and tag.
        repeat(SKELETON_ROWS) {
            val parts = listOf<@Composable RowScope.() -> Unit>(
                { Spacer(GlanceModifier.width(7.dp * scale)) },
                { SkeletonBar(18.dp * scale, 18.dp * scale, circle = true) },
                { Spacer(GlanceModifier.width(13.dp * scale)) },
                {
                    Column(horizontalAlignment = readingStart()) {
                        SkeletonBar(60.dp * scale, 11.dp * scale)
                        Spacer(GlanceModifier.height(5.dp * scale))
                        SkeletonBar(40.dp * scale, 9.dp * scale)
                    }
                },
            )
            Row(
                modifier = GlanceModifier.fillMaxWidth().height(rowHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Emitted through inReadingOrder like the real rows, so placeholders sit in the
                // same order.
                parts.inReadingOrder().forEach { part -> part() }
            }
        }
    }
}
