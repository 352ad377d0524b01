package empty

import app.geometry.Landscape
import app.geometry.LandscapeView

/**
 * A blank view, shown until the landscape's views are preloaded.
 */
class EmptyView(landscape: Landscape) : LandscapeView(landscape, null)
