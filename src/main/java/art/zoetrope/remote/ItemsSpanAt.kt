package art.zoetrope.remote

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Returns the grid span of the item at the given index. */
class ItemsSpanAt(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
        /**
         * Calls span with the grid scope as receiver; index must lie within items.
         */
        override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
    }
