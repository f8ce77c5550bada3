/**
 * Holds a Slot2 array with a count, bound to one GameState owner.
 */
class SoundSlots {
	Slot2[] slots;
	int count;
	private final GameState owner;

	SoundSlots(GameState owner) {
		this.owner = owner;
	}
}
