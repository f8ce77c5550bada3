	/**
	 * Holds layout bounds and sizes, together with the CGame that owns them.
	 */
	class ViewState {
		int left;
		int top;
		int right;
		int bottom;
		int spacing;
		int width;
		int height;
		
		private final CGame owner;
				
		ViewState( CGame owner ) {
			this.owner = owner;
		}

	}
