import javax.microedition.lcdui.Graphics;

public final class Actor
{
	// ==================== FIELDS ====================
	public int x;
	public int y;
	public int hitLeft;
	public int hitTop;
	public int offsetX;
	public int offsetY;
	public int animIndex;
	public boolean visible;
	public int action;
	public int pendingAction;
	public Sprite sprite;

	// ==================== INITIALIZER BLOCK ====================
	{
		animIndex = -1;
		action = -1;
		pendingAction = -1;
	}

	public final void draw(
			Graphics g,
			int offsetX,
			int offsetY)
	{
		int dx = GameScene.toScreen(x + this.offsetX + offsetX);
		int dy = GameScene.toScreen(y + this.offsetY + offsetY);

		sprite.drawFrame(g, dx, dy);
	}

	public final int getXAt(int idx)
	{
		return x + offsetX +
			   GameScene.instance.nodeOffsets[idx][animIndex];
	}

	public final int getYAt(int idx)
	{
		return y + offsetY +
			   GameScene.instance.nodeOffsets[idx][animIndex];
	}

	public final int getBaseX()
	{
		return x + offsetX;
	}

	public final int getBaseY()
	{
		return y + offsetY;
	}

	public final boolean isOnScreen(int offsetX,
									int offsetY)
	{
		int px = GameScene.toScreen(x + this.offsetX + offsetX);
		int py = GameScene.toScreen(y + this.offsetY + offsetY);

		if(px + GameScene.toScreen(hitLeft) < 0)
			return false;

		if(px > 132)
			return false;

		if(py + GameScene.toScreen(hitTop) < 0)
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

			int ox = GameScene.toScreen(getActionX()) +
					 GameScene.arrowOffsetsX[dir];
			int oy = GameScene.toScreen(getActionY()) +
					 GameScene.screenOffsets[dir];

			GameScene.instance.playEffect(0, dir, ox, oy);
			return;
		}

		if(type == 2)
		{
			GameScene.instance.update();
			return;
		}

		if(type == 3)
		{
			int layer = type - 1;
			int frame = getActionOffset();

			Sprite spr = GameScene.instance.levelSprites[layer][frame];

			int ox = getActionX() +
					 GameScene.centerOffset(spr.width >> 1);

			int oy = getActionY() +
					 GameScene.centerOffset(spr.height >> 1);

			GameScene.instance.triggerAction(
					dataIdx,
					frame,
					ox,
					oy);
		}
	}

	public final void finishAction()
	{
		if(pendingAction == -1)
			return;

		int type = pendingAction & 0xff;

		if(type == 3)
		{
			GameScene.instance.finishNode();
		}
	}

	public final int getActionType()
	{
		if(action == -1)
			return -1;

		return action & 0xff;
	}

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
