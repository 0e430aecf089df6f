/**
 * Menu entry with a label and option strings, linked to parent and sibling nodes, whose options
 * slide in from the left. Each itemStates entry is a negative offset that scrollItems raises by 16
 * per call and clamps at 0. isComplete reports true once none is negative, or at once for type 2.
 * measureWidths gives every item the widest text width, measuring the first item with one extra W
 * and the others with two. Because the constructor resets states before measuring, maxWidth is
 * still 0 then, so the starting offsets are 0, -10, -20 and so on.
 */
public final class MenuNode
{
	// ==================== FIELDS ====================
	public MenuNode parent;
	public MenuNode sibling;
	public String label;
	public String[] items;
	public int selectedIndex;
	public int type;
	public int[] itemStates;
	public int[] itemWidths;

	public int maxWidth;

	// ==================== CONSTRUCTOR ====================
	public MenuNode(String label,
					String[] options,
					int nodeType)
	{
		this.label = label;
		items = options;
		type = nodeType;
		itemStates = new int[options.length];
		itemWidths = new int[options.length];
		resetItemStates();
		measureWidths();
	}

	// ==================== CORE METHODS ====================
/**
 * Measure item widths
 */
	public final void measureWidths()
	{
		maxWidth = GameScreen.measureFontText(items[0] + "W");

		if(items.length > 1)
		{
			for(int i = 0; i < items.length - 1; i++)
			{
				int w = GameScreen.measureFontText(items[i + 1] + "WW");

				if(maxWidth < w)
					maxWidth = w;
			}
		}

		for(int i = 0; i < items.length; i++)
		{
			itemWidths[i] = maxWidth;
		}
	}

	public final int getItemCount()
	{
		if(items == null)
			return 0;

		return items.length;
	}

	/**
	 * Set selected item text
	 * @param text New text
	 */
	public final void setSelectedItem(String text)
	{
		items[selectedIndex] = text;
	}

	public final void resetItemStates()
	{
		for(int i = 0; i < itemStates.length; i++)
		{
			itemStates[i] = -maxWidth + i * -10;
		}
	}

/**
 * Check if node is complete
 * @return true if all items finished
 */
	public final boolean isComplete()
	{
		if(type == 2)
			return true;

		for(int i = 0; i < itemStates.length; i++)
		{
			if(itemStates[i] < 0)
				return false;
		}

		return true;
	}

	public final void scrollItems()
	{
		for(int i = 0; i < itemStates.length; i++)
		{
			itemStates[i] += 16;

			if(itemStates[i] >= 0)
				itemStates[i] = 0;
		}
	}

}
