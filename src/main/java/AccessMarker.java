/**
 * Marker type used only to reach the package-visible NullSentinel constructor.
 */
class AccessMarker {
}
