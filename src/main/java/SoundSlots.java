/**
 * owner is fixed at construction. slots start null and count zero.
 */
class SoundSlots {
	Slot[] slots;
	int count;
	private final SlotHolder owner;

	SoundSlots(SlotHolder owner) {
		this.owner = owner;
	}
}
