/*
 * Actor is a positioned game object. It draws its sprite relative to a camera offset, tests
 * whether it lies in the visible area, and turns an encoded action into calls on the shared
 * GameScene instance. An action value packs a kind in its low 8 bits and a table index in the
 * remaining bits. getActionX, getActionY and getActionOffset read three consecutive entries
 * starting at that index, and updateAction uses them.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
	// ==================== FIELDS ====================
	public int x;
	public int y;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int type;
	public boolean reversed;
	public int action;
	public int pendingAction;
	public Sprite sprite;

	// ==================== INITIALIZER BLOCK ====================
	{
		// -1 marks no type and no action; updateAction, finishAction and triggerType return early
		// or report -1 for it.
		type = -1;
		action = -1;
		pendingAction = -1;
	}

	public final void draw(
			Graphics g,
			int offsetX,
			int offsetY)
	{
		int dx = GameScene.toScreenX(x + this.offsetX + offsetX);
		int dy = GameScene.toScreenX(y + this.offsetY + offsetY);

		sprite.drawFrame(g, dx, dy);
	}

	/**
	 * Adds a per-type offset from GameScene's nodeOffsets table, indexed by point and then by this
	 * actor's type, so type must be set to a valid index before calling.
	 */
	public final int pointX(int idx)
	{
		return x + offsetX +
			   GameScene.instance.nodeOffsets[idx][type];
	}

	public final int pointY(int idx)
	{
		return y + offsetY +
			   GameScene.instance.nodeOffsets[idx][type];
	}

	public final int getBaseX()
	{
		return x + offsetX;
	}

	public final int getBaseY()
	{
		return y + offsetY;
	}

	/**
	 * Returns false when the scaled box lies wholly left of or above 0, or starts right of 132 or
	 * below 176; a box only partly inside counts as visible.
	 */
	public final boolean isOnScreen(int offsetX,
									int offsetY)
	{
		int px = GameScene.toScreenX(x + this.offsetX + offsetX);
		int py = GameScene.toScreenX(y + this.offsetY + offsetY);

		if(px + GameScene.toScreenX(width) < 0)
			return false;

		if(px > 132)
			return false;

		if(py + GameScene.toScreenX(height) < 0)
			return false;

		if(py > 176)
			return false;

		return true;
	}

	public final void updateAction()
	{
		if(action == -1)
			return;

		int type = action & 0xff;
		int dataIdx = action >> 8;

		if(type == 1)
		{
			int dir = getActionOffset();

			int ox = GameScene.toScreenX(getActionX()) +
					 GameScene.arrowOffsetsX[dir];
			int oy = GameScene.toScreenX(getActionY()) +
					 GameScene.arrowOffsetsY[dir];

			GameScene.instance.addSlot(0, dir, ox, oy);
			return;
		}

		if(type == 2)
		{
			GameScene.instance.startDrop();
			return;
		}

		if(type == 3)
		{
			// type is always 3 in this branch, so layer is 2.
			int layer = type - 1;
			int frame = getActionOffset();

			Sprite spr = GameScene.instance.levelSprites[layer][frame];

			// Centres the swipe origin by adding half the frame sprite's size, converted to buffer
			// units, to the action coordinates.
			int ox = getActionX() +
					 GameScene.scaleToBuffer(spr.width >> 1);

			int oy = getActionY() +
					 GameScene.scaleToBuffer(spr.height >> 1);

			GameScene.instance.startSwipe(
					dataIdx,
					ox,
					oy,
					frame);
		}
	}

	public final void finishAction()
	{
		if(pendingAction == -1)
			return;

		int type = pendingAction & 0xff;

		if(type == 3)
		{
			GameScene.instance.cancelSwipe();
		}
	}

	public final int triggerType()
	{
		if(action == -1)
			return -1;

		return action & 0xff;
	}

	/**
	 * Example: action 0x0501 has kind 1 and index 5, so this reads triggerOffsets[5]; kind 2 with
	 * the same index reads triggerData[5]. The Y and offset getters read index+1 and index+2.
	 */
	public final int getActionX()
	{
		int type = action & 0xff;
		int idx = action >> 8;

		if(type == 1)
			return GameScene.instance.triggerOffsets[idx];

		return GameScene.instance.triggerData[idx];
	}

	public final int getActionY()
	{
		int type = action & 0xff;
		int idx = action >> 8;

		if(type == 1)
			return GameScene.instance.triggerOffsets[idx + 1];

		return GameScene.instance.triggerData[idx + 1];
	}

	public final int getActionOffset()
	{
		int type = action & 0xff;
		int idx = action >> 8;

		if(type == 1)
			return GameScene.instance.triggerOffsets[idx + 2];

		return GameScene.instance.triggerData[idx + 2];
	}

}
