/**
 * One sprite of an objset placed in Engine.spriteInstances; its index is the sprite id.
 */
public class SpriteInstance extends Slot2 {
	public final SpriteSet set;

	public final int spriteId;

	public SpriteInstance(SpriteSet set, int spriteId) {
		this.set = set;
		this.spriteId = spriteId;
	}

	/**
	 * The sprite id from the objset, which need not equal its place in Engine.spriteInstances.
	 */
	public int index() {
		return spriteId;
	}
}
