/**
 * Plays one index of a Sequence, counting time in ticks and looping a set number of times.
 */
final class Animation
{
	private Sequence	sequence;		// This animation's Sequence
	int				offsetX;	// Screen offset in the X direction
	int				offsetY;	// Screen offset in the Y direction
	private int				frame;			// Current displayed frame
	private int				count;			// Number of frames in this sequence
	private int				elapsed;		// Amount of time since last frame advance
	private int				index;			// Animation index within current Sequence
	private int				repeats;		// Number of times the animation is still to repeat
	private boolean				stopped;		// Has the animation stopped?
	private static int				scale = 1;		// Global animation speed scale


	Animation()
	{
		reset();
	}

	Animation(Sequence sequence, int x, int y)
	{
		reset();
		offsetX = x;
		offsetY = y;
		setSequence(sequence);
	}

	private void reset()
	{
		sequence	= null;
		offsetX		= 0;
		offsetY		= 0;
		frame		= 0;
		count		= 0;
		elapsed		= 0;
		index		= -1;
		repeats		= 1;
		stopped		= true;
	}

	final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	final Sequence getSequence()
	{
		return sequence;
	}

	final void setSequence(Sequence s)
	{
		sequence = s;
		playIndex(-1, -1);
	}

	final void start(int numloops)
	{
		playIndex(0, numloops);
	}

	final void playIndex(int newIndex, int newRepeats)
	{
		// Asking again for the index that is already playing leaves its frame and timing alone;
		// only a stopped animation or a new index restarts it.
		if (stopped || newIndex != index)
		{
			index	= newIndex;
			setFrame(0);
			// Repeats are stored as passes left after the current one, so 3 gives 2. Passing -1
			// gives -2, and a negative count is never decremented, so the animation loops forever.
			repeats = newRepeats - 1;
			stopped	= false;
		}
	}

	final int getIndex()
	{
		return index;
	}

	final int setFrame(int newFrame)
	{
		int frameCount = -1;
		if (index < 0) return -1;

		if (index >= 0) frameCount = sequence.frameCount(index);
		// An out-of-range frame is wrapped by subtracting the frame count, so with 4 frames, 9
		// becomes 5 and then 1.
		while (frameCount > 0 && newFrame >= frameCount)
		{
			newFrame -= frameCount;
		}
		frame = newFrame;
		elapsed = 0;

		return newFrame;
	}

	private int getFrameDuration()
	{
		if (index >= 0) return sequence.frameDuration(index, frame) * scale;
		return 0;
	}

	/**
	  Has the current animation finished all its animations and repeats?
	  */
	final boolean isFinished()
	{
		if (index < 0) return true;
		if (repeats < 0) return false;
		return stopped;
	}

	/**
	  Draw current frame at current position.
	  */
	final void draw()
	{
		if (index < 0) return;
		sequence.drawFrame(GameCanvas.spriteImage, index, frame, offsetX, offsetY, 0, 0, 0);
	}

	/**
	  Advance the animation by one tick.
	  */
	final boolean advance(int elapsedTime)
	{
		if (stopped || index < 0) return true;

		int frameDuration;
		// This counts one tick per call, and elapsedTime is not used.
		elapsed++;
		frameDuration = getFrameDuration();
		// Several frames can be consumed in one call when their durations are shorter than the
		// time carried over.
		while (elapsed >= frameDuration)
		{
			elapsed -= frameDuration;
			if (frame < sequence.frameCount(index) - 1)
			{
				++frame;
			}
			else if (repeats == 0)
			{
				stopped = true;
				return false;
			}
			else
			{
				if (repeats > 0) repeats--;
				frame = 0;
			}

			frameDuration = getFrameDuration();
		}

		return false;
	}

}
