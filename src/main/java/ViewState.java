	/**
	 * Holds layout bounds and sizes, together with the MIDletHost that owns them.
	 */
	class ViewState {
		int left;
		int top;
		int right;
		int bottom;
		int spacing;
		int width;
		int height;
		
		private final MIDletHost owner;
				
		ViewState( MIDletHost owner ) {
			this.owner = owner;
		}

	}
