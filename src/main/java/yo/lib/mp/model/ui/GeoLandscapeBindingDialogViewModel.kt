/*
 * Builds the state for a dialog that picks where a location's landscape applies. It offers three
 * fixed list items, a visibility flag and the selected item id, which is seeded from
 * GeoLandscapeBinding.read for the given location. findSelectedItem maps the current id back to
 * one of the items.
 */
package yo.lib.mp.model.ui

import d8.LayoutSettings
import location.LocationInfo
import dc.LocationInfoRegistry
import rs.core.event.Observable
import rs.lib.mp.ui.ListItem
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding

class GeoLandscapeBindingDialogViewModel(val locationId: String): ViewModel() {
    val title = LayoutSettings.localize("Where to show the landscape?")
    var show = Observable(false)
    var selectedId = Observable<String?>(null)
    /**
     * The first item's label is the location's name, resolved at construction through its folder
     * id. checkNotNull throws IllegalStateException if the location manager finds no folder id.
     */
    val items: List<ListItem> = listOf(
        ListItem("location", findLocationInfo(locationId).name),
        ListItem(
            "everywhereButAssigned",
            LayoutSettings.localize("Everywhere except assigned"),
            LayoutSettings.localize("Everywhere, except locations that were assigned a landscape")
        ),
        ListItem(
            "everywhere",
            LayoutSettings.localize("Everywhere"),
            LayoutSettings.localize("Keep the landscape while moving between cities")
        )
    )

    init {
        selectedId.value = GeoLandscapeBinding.read(locationId)
    }

    override fun onDispose() {

    }


    companion object {
        private fun findLocationInfo(id: String): LocationInfo {
            val folderId = checkNotNull(YoModel.locationManager.findLocationFolderId(id))
            return LocationInfoRegistry.getById(folderId)
        }
    }

    fun findSelectedItem(): ListItem {
        // An unset or unknown id falls back to the first item, "location".
        return items.find { it.id == selectedId.value } ?: items[0]
    }
}
